/*
 * Pairs a License string with an array of playlist item entries.
 */
package com.welroria.blueboxife.contenthandler

internal class PlaylistJson (
    val License: String,
    val Files: Array<PlaylistItemJson>
)
