/*
 * Models playback events as subclasses of BaseReport. Each subclass fixes one BBReportTypes value
 * and fills only the fields its event uses. A report can be built from typed arguments or rebuilt
 * from a Klaxon JsonObject, where the type is stored by its enum constant name. BaseReport is
 * Serializable, so reports can also travel through Java serialization.
 */
package com.welroria.blueboxife.util.playlog

import com.beust.klaxon.Json
import com.beust.klaxon.JsonObject
import java.io.Serializable

class BBReport {

    /**
     * Holds one playback event; which optional fields are set depends on the type, and the rest
     * stay null. Null fields are left out of the stored JSON, whose reader takes no null values.
     */
    open class BaseReport: Serializable {

        var type: BBReportTypes
        @Json(serializeNull = false) var startTime: String?
        @Json(serializeNull = false) var endTime: String?
        @Json(serializeNull = false) var currentlyBufferingBitRate: String?
        @Json(serializeNull = false) var reason: String?
        @Json(serializeNull = false) var newLanguage: String?
        @Json(serializeNull = false) var newBufferingBitrate: String?
        @Json(serializeNull = false) var language: String?

        constructor(json: JsonObject) {
            // valueOf throws if the stored name matches no enum constant. The non-null cast also
            // throws when the "type" key is missing.
            type = BBReportTypes.valueOf(json.get("type") as String)
            // The nullable casts turn a missing key into null but throw when the key holds a value
            // of another JSON type, such as a number.
            startTime = json.get("startTime") as String?
            endTime = json.get("endTime") as String?
            currentlyBufferingBitRate = json.get("currentlyBufferingBitRate") as String?
            reason = json.get("reason") as String?
            newLanguage = json.get("newLanguage") as String?
            newBufferingBitrate = json.get("newBufferingBitrate") as String?
            language = json.get("language") as String?
        }

        /**
         * This is the general constructor, with every optional field defaulting to null.
         * Subclasses that set one of the rarer fields pass all eight arguments by position, so
         * they must follow this parameter order exactly.
         */
        constructor(type: BBReportTypes, startTime: String? = null, endTime: String? = null, currentlyBufferingBitRate: String? = null, reason: String? = null, newLanguage: String? = null, newBufferingBitrate: String? = null, language: String? = null) {
            this.type = type
            this.startTime = startTime
            this.endTime = endTime
            this.currentlyBufferingBitRate = currentlyBufferingBitRate
            this.reason = reason
            this.newLanguage = newLanguage
            this.newBufferingBitrate = newBufferingBitrate
            this.language = language
        }

        /**
         * This overload serves start/end/reason reports and clears every other field. A call with
         * exactly four positional arguments resolves here rather than to the defaulted
         * constructor, because Kotlin prefers the candidate that needs no default values.
         */
        constructor(type: BBReportTypes, startTime: String, endTime: String?, reason: String?) {
            this.type = type
            this.startTime = startTime
            this.endTime = endTime
            this.currentlyBufferingBitRate = null
            this.reason = reason
            this.newLanguage = null
            this.newBufferingBitrate = null
            this.language = null
        }

    }

    class PlayReport(startTime: String,  endTime: String, currentlyBufferingBitRate: String):
        BaseReport(BBReportTypes.PLAY, startTime, endTime, currentlyBufferingBitRate, null, null, null, null)

    class PauseReport(startTime: String,  endTime: String, reason: String):
        BaseReport(BBReportTypes.PAUSE, startTime, endTime, reason)

    class PaPauseReport(startTime: String,  endTime: String, reason: String):
        BaseReport(BBReportTypes.PAPAUSE, startTime, endTime, reason)

    class SeekingReport(startTime: String,  endTime: String):
        BaseReport(BBReportTypes.SEEKING, startTime, endTime, null)

    class LanguageChangedReport(startTime: String,  endTime: String, newLanguage: String):
        BaseReport(BBReportTypes.LANGUAGE_CHANGED, startTime, endTime, null, null, newLanguage, null, null)

    /**
     * newBufferingBitrate may be null, and then this report carries no bitrate and that key is
     * omitted from the stored JSON.
     */
    class BufferingBitrateChangedReport(startTime: String,  endTime: String, newBufferingBitrate: String?):
        BaseReport(BBReportTypes.BUFFERING_BITRATE_CHANGED, startTime, endTime, null, null, null, newBufferingBitrate, null)

    class WidevineStoppingOnErrorReport(startTime: String,  endTime: String, reason: String):
        BaseReport(BBReportTypes.WIDEVINE_STOPPING_ON_ERROR, startTime, endTime, reason)

    class EnteredBackgroundReport(startTime: String,  endTime: String, reason: String):
        BaseReport(BBReportTypes.ENTERED_BACKGROUND, startTime, endTime, reason)

    class ReturnedFromBackgroundReport(startTime: String,  endTime: String):
        BaseReport(BBReportTypes.RETURNED_FROM_BACKGROUND, startTime, endTime, null)

    class AppTerminatedReport(startTime: String,  endTime: String, reason: String):
        BaseReport(BBReportTypes.APP_TERMINATED, startTime, endTime, reason)

    class UserRetryReport(startTime: String,  endTime: String):
        BaseReport(BBReportTypes.USER_RETRY, startTime, endTime, null)

    class SubtitlesSelectedReport(startTime: String,  endTime: String, language: String):
        BaseReport(BBReportTypes.SUBTITLES_SELECTED, startTime, endTime, null, null, null, null, language)

    /**
     * ErrorReport and EndedReport have no end time, so endTime stays null and is left out of the
     * JSON.
     */
    class ErrorReport(startTime: String, reason: String):
        BaseReport(BBReportTypes.ERROR, startTime, null, reason)

    class EndedReport(startTime: String, reason: String):
        BaseReport(BBReportTypes.ENDED, startTime, null, reason)
}
