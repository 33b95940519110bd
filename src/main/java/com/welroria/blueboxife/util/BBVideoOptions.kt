package com.welroria.blueboxife.util

import android.content.Context

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.BandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter

/**
 * The bandwidth meter is created from the same context as the track selector and may be null.
 */
class BBVideoOptions(context: Context) {

    internal var trackSelector: DefaultTrackSelector
    var extendedRendererMode = 0
    var bandwidthMeter: BandwidthMeter? = DefaultBandwidthMeter.getSingletonInstance(context)

    init {
        // Default parameters; every later change replaces them through setParameters with a copy
        // taken from buildUponParameters().
        val trackSelectionFactory = AdaptiveTrackSelection.Factory()

        // configure track selector parameters
        trackSelector = DefaultTrackSelector(
            context,
            trackSelectionFactory
        )
    }

    private fun overrideTrack(language: String, targetTrackType: Int) {
        // Does nothing when currentMappedTrackInfo is null, so a language change before tracks are known only
        // applies the preferred-language setting.
        trackSelector.currentMappedTrackInfo?.let {

            // get total number of renderers
            val rendererCount = it.rendererCount

            // Renderers are matched by their type from getRendererType(i) against targetTrackType.
            if(rendererCount > 0) {
                for (i in 0 until rendererCount) {
                    // check which tracks should be overridden
                    val trackType = it.getRendererType(i)

                    if (trackType == targetTrackType) {

                        // "Off" disables the first matching renderer and returns, so any later
                        // renderer of the same type is left unchanged.
                        if (language == "Off") {
                            // disable renderer
                            trackSelector.setParameters(
                                trackSelector.buildUponParameters()
                                    .setRendererDisabled(i, true)
                            )
                            return // leave the method
                        }
                        else {
                            // enable renderer
                            trackSelector.setParameters(
                                trackSelector.buildUponParameters()
                                    .setRendererDisabled(i, false)
                            )
                        }

                        // Clears any earlier override for renderer i before choosing a group for
                        // the new language.
                        trackSelector.setParameters(
                            trackSelector.buildUponParameters().clearSelectionOverrides(i)
                        )

                        // get all of the available tracks for the current type
                        val trackGroups = it.getTrackGroups(i)
                        val trackGroupLength = trackGroups.length
                        if (trackGroupLength > 0) {
                            for (j in 0 until trackGroupLength) {

                                // Compares only the first format of each group; if several groups
                                // match, the last one's override replaces the earlier ones.
                                if (trackGroups.get(j).getFormat(0).language == language) {
                                    trackSelector.setParameters(
                                        trackSelector.buildUponParameters()
                                            .setSelectionOverride(
                                                i,
                                                trackGroups,
                                                DefaultTrackSelector.SelectionOverride(j, 0)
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
     * Sets the preferred language first, then forces the override for the audio renderers.
     */
    fun updateAudioLanguage(language: String) {
        this.trackSelector.setParameters(
            trackSelector.buildUponParameters().setPreferredAudioLanguage(language)
        )
        this.overrideTrack(
            language,
            C.TRACK_TYPE_AUDIO)
    }
}
