package com.welroria.blueboxife.util

import android.content.Context

import d.a.a.a.y2.d_2
import d.a.a.a.y2.f
import d.a.a.a.z2.h
import d.a.a.a.z2.s

/**
 * The bandwidth meter is created from the same context as the track selector and may be null.
 */
class BBVideoOptions(context: Context) {

    internal var trackSelector: f
    var extendedRendererMode = 0
    var bandwidthMeter: h? = s.k(context)

    init {
        // Default parameters; every later change replaces them through L with a copy taken from
        // m().
        val parametersBuilder = d_2.b_2()

        // configure track selector parameters
        trackSelector = f(
            context,
            parametersBuilder
        )
    }

    private fun overrideTrack(language: String, targetTrackType: Int) {
        // Does nothing when g() returns null, so a language change before tracks are known only
        // applies the preferred-language setting.
        trackSelector.g()?.let {

            // get total number of renderers
            val mappedTrackCount = it.c()

            // Renderers are matched by their type from d(i) against targetTrackType.
            if(mappedTrackCount > 0) {
                for (i in 0 until mappedTrackCount) {
                    // check which tracks should be overridden
                    val trackType = it.d(i)

                    if (trackType == targetTrackType) {

                        // "Off" disables the first matching renderer and returns, so any later
                        // renderer of the same type is left unchanged.
                        if (language == "Off") {
                            // disable renderer
                            trackSelector.L(
                                trackSelector.m()
                                    .m(i, true)
                            )
                            return // leave the method
                        }
                        else {
                            // enable renderer
                            trackSelector.L(
                                trackSelector.m()
                                    .m(i, false)
                            )
                        }

                        // Clears any earlier override for renderer i before choosing a group for
                        // the new language.
                        trackSelector.L(
                            trackSelector.m().g(i)
                        )

                        // get all of the available tracks for the current type
                        val temporaryTrackGroup = it.e(i)
                        val trackGroupLength = temporaryTrackGroup.f
                        if (trackGroupLength > 0) {
                            for (j in 0 until trackGroupLength) {

                                // Compares only the first format of each group; if several groups
                                // match, the last one's override replaces the earlier ones.
                                if (temporaryTrackGroup.d(j).d(0).g_2 == language) {
                                    trackSelector.L(
                                        trackSelector.m()
                                            .n(
                                                i,
                                                temporaryTrackGroup,
                                                f.f_2(j, 0)
                                            )
                                    )

                                }
                            }
                        }

                        // track group isn't selected if equivalent track for the language index isn't found
                    }
                }
            }
        }
    }

    /**
     * Sets the preferred language first, then forces the override for renderers of type 1.
     */
    fun updateAudioLanguage(language: String) {
        this.trackSelector.L(
            trackSelector.m().j(language)
        )
        this.overrideTrack(
            language,
            1)
    }
}
