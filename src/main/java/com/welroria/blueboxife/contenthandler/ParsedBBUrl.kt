/*
 * Holds id, platform and culture strings, each starting out empty.
 */
package com.welroria.blueboxife.contenthandler

internal class ParsedBBUrl {
    var id: String=""
    var platform: String=""
    var culture: String=""
}
