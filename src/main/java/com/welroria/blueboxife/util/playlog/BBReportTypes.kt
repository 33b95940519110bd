/*
 * Names each kind of playback event. Reports are rebuilt from these constant names, so renaming a
 * constant breaks reading stored reports.
 */
package com.welroria.blueboxife.util.playlog

enum class BBReportTypes {
    PLAY,
    PAUSE,
    PAPAUSE,
    SEEKING,
    LANGUAGE_CHANGED,
    BUFFERING_BITRATE_CHANGED,
    WIDEVINE_STOPPING_ON_ERROR,
    ENTERED_BACKGROUND,
    RETURNED_FROM_BACKGROUND,
    APP_TERMINATED,
    USER_RETRY,
    SYSTEM_BECAME_IDLE,
    SUBTITLES_SELECTED,
    ERROR,
    ENDED
}
