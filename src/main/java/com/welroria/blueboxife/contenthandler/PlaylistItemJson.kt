/*
 * Describes one playlist entry; each secondary constructor forwards to the primary one and fills
 * omitted trailing fields with fixed defaults.
 */
package com.welroria.blueboxife.contenthandler

internal class PlaylistItemJson
(
    val Title:String,
    val isAd:Boolean,
    val Url: String,
    val Type:String,
    val navPath:String,
    val dummy:String
) {

    // Omits isAd, navPath and dummy, which become false, "UnknownNavpath" and empty.
    constructor(
        Title: String,
        Url:String,
        Type:String
    ) : this(Title,false,Url, Type,"UnknownNavpath", "")

    constructor(
        Title: String,
        isAd:Boolean,
        Url:String,
        Type:String
    ) : this(Title,isAd,Url, Type,"UnknownNavpath", "")

    // Only dummy is defaulted here, to an empty string.
    constructor(
        Title: String,
        isAd:Boolean,
        Url: String,
        Type:String,
        navPath:String
    ) : this(Title,isAd,Url, Type,navPath,"")

}
