/*
 * Sends selected app events as JSON over HTTPS to a logging endpoint, filtered by rules read from
 * ConfigService. log asks SiteRules whether the event is enabled. SiteRules is built lazily on
 * first use from the configured rule URNs and this site's id. Only then does post wrap the event
 * with site, app, OS and device details in a Request and write it to the configured host and
 * endpoint. Failures in forming the URL or sending the request go to the Android log and are not
 * rethrown.
 */
package com.example.meditech.eVisit.models

import android.net.Uri
import android.os.Build
import android.util.Log
import com.example.meditech.eVisit.services.ConfigService
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * siteInfo.id selects which site-specific rules apply, and the same object is placed in every
 * posted Entry.
 */
class CloudLogging(private val siteInfo: SiteInfo) {

    private val jsonEncoder =
        Json {
            prettyPrint = false
            isLenient = false
            // Needed so default-valued properties are written: Request.resource and version, the
            // AppInfo values and Entry's initialized body properties. Otherwise
            // kotlinx.serialization omits values equal to their defaults.
            encodeDefaults = true
        }

    /**
     * Lazy, so the rules are read from ConfigService on the first log call and not re-read
     * afterwards; later config changes do not affect this instance.
     */
    private val siteRules by lazy { SiteRules(siteInfo.id) }

    /**
     * Posts a log entry for the event if allowed by the site rules.
     *
     * @param event The event to be logged by the [CloudLogging] service
     */
    fun log(event: Event) {
        if (siteRules.canLogEvent(event)) {
            post(event)

        }
    }

    private fun post(event: Event) {
        val request =
            Request(
                Entry(
                    event,
                    siteInfo,
                )
            )

        // encodedAuthority takes the configured host as given, so it may include a port and is not
        // escaped again.
        val uri = Uri.Builder()
            .scheme("https")
            .encodedAuthority(ConfigService.config.logging.host)
            .path(ConfigService.config.logging.endpoint)
            .build()


        // A malformed URI leaves url null, and the ?. chain below then skips the request entirely.
        val url =
            try { URL(uri.toString()) } catch (e: Exception) {
                Log.i("MHealth", "Unable to form logging URL")
                null
            }

        (url?.openConnection() as? HttpURLConnection)?.apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $BEARER_TOKEN")


            // Must be set before outputStream is used, or HttpURLConnection refuses to supply an
            // output stream.
            doOutput = true
            try {
                // Writing the body opens the connection and reading responseCode completes the
                // request; connection errors surface in either and are only logged.
                OutputStreamWriter(outputStream).use {
                    it.write(jsonEncoder.encodeToString(request))
                }

                // Only exactly 200 counts as success; any other status, including other 2xx codes,
                // is logged as a failure.
                if (responseCode == 200) {
                    Log.i("MHealth", "Log request succeeded")
                } else {
                    Log.i("MHealth", "Log request failed")
                }
            } catch (e: Exception) {
                Log.i("MHealth", "Log request failed to connect")
            } finally {
                // Runs after success and failure alike so the connection is released.
                disconnect()
            }
        }
    }

    @Serializable
    enum class State {
        ENABLE,
        DISABLE,
    }

    data class SiteRule(
        val event: Logging.Event,
        val site: String,
        val state: State,
    )

    /**
     * Folds the rule URNs, in config order, into two flags and per-event states. A later rule for
     * the same event overwrites an earlier one, whether it named this site or "*".
     */
    class SiteRules(val id: String) {
        val eventStates: MutableMap<Logging.Event, State> = mutableMapOf()

        var globallyDisabled = false
        var siteDisabled = false

        init {
            ConfigService.config.logging.rules.forEach { ruleUrn ->
                val rule = parseRuleURN(ruleUrn)
                if (rule != null) {
                    // A wildcard GLOBAL DISABLE sets both flags. Nothing clears globallyDisabled,
                    // so a later site-level GLOBAL ENABLE only resets siteDisabled and logging
                    // stays off.
                    if (rule.site == "*" && rule.event == Event.GLOBAL && rule.state == State.DISABLE) {
                        globallyDisabled = true
                        siteDisabled = true
                    } else if (rule.site == id && rule.event == Event.GLOBAL) {
                        siteDisabled = rule.state == State.DISABLE
                    } else if (rule.site == id || rule.site == "*") {
                        eventStates[rule.event] = rule.state
                    }
                }
            }
        }

        fun canLogEvent(event: Event): Boolean {
            return if (globallyDisabled || siteDisabled) {
                false
            } else {
                // Events are blocked by default: no matching rule, or DISABLE, gives false.
                // Example: rules IS_ROOTED:*:ENABLE then IS_ROOTED:<id>:DISABLE leave DISABLE, so
                // the result is false.
                eventStates[event]?.equals(State.ENABLE) ?: false
            }
        }

        // Expects urn:mhealth:logging:rule:<event>:<site>:<state>
        private fun parseRuleURN(ruleUrn: String): SiteRule? {
            if (!ruleUrn.startsWith("urn:mhealth:logging:rule")) return null

            val parts = ruleUrn.split(":")
            // Four fixed prefix segments plus event, site and state; ...:rule:IS_ROOTED:*:ENABLE
            // gives event IS_ROOTED, site "*", state ENABLE. A site containing a colon fails this
            // count.
            if (parts.count() != 7) return null

            val eventElement =
                try {
                    Json.encodeToString(parts[4])
                } catch (e: Exception) {
                    null
                }
            val site = parts[5]
            val stateElement =
                try {
                    Json.encodeToString(parts[6])
                } catch (e: Exception) {
                    null
                }

            if (eventElement == null) return null
            val event =
                try {
                    // The segment is quoted as a JSON string so it can be decoded as an enum name
                    Json.decodeFromString<Event>(eventElement)
                } catch (e: Exception) {
                    null
                }
                ?: return null

            if (stateElement == null) return null
            // Enum names must match exactly, including case, so a state such as enable or an
            // unknown event name drops the whole rule.
            val state =
                try {
                    Json.decodeFromString<State>(stateElement)
                } catch (e: Exception) {
                    null
                }
            if (state == null) return null

            return SiteRule(
                event,
                site,
                state,
            )
        }
    }

    @Serializable
    data class Request(
        val entry: Entry,
        val resource: String = "basic-logging-request",
        val version: String = "1.0.0",
    )

    @Serializable
    data class Entry(
        var event: Event,
        val siteInfo: SiteInfo?,
    ) {
        /**
         * Taken once when the Entry is built, so reassigning event later leaves severity and
         * message unchanged.
         */
        val severity: Logging.Severity =
            event.severity

        val application =
            AppInfo()

        val os = OSInfo()

        val device =
            DeviceInfo()

        /**
         * Holds the same SiteInfo as siteInfo, so the body carries it under both keys.
         */
        val site =
            siteInfo

        val message: String? =
            event.message
    }

    @Serializable
    enum class Event : Logging.Event {
        SAVED_CREDENTIAL_FAILED,
        IS_ROOTED,
        /**
         * Serves as a rule selector for switching logging off per site or for all sites; it is
         * posted only if a rule leaves it ENABLE.
         */
        GLOBAL,
        ;

        /**
         * The severity level associated with the event
         */
        override val severity: Logging.Severity
            get() =
                when (this) {
                    SAVED_CREDENTIAL_FAILED -> {
                        Logging.Severity.WARNING
                    }

                    IS_ROOTED -> {
                        // The device appears to be rooted
                        Logging.Severity.NOTICE
                    }

                    GLOBAL -> {
                        // The global event type should not be logged
                        Logging.Severity.ERROR
                    }
                }

        /**
         * A string describing the associated error more explicitly
         */
        override val message: String
            get() =
                when (this) {
                    SAVED_CREDENTIAL_FAILED -> {
                        "A saved credential was unexpectedly rejected"
                    }

                    IS_ROOTED -> {
                        "Device appears to be rooted"
                    }

                    GLOBAL -> {
                        "The global event should not be logged"
                    }
                }
    }

    @Serializable
    data class SiteInfo(
        val id: String,
        val name: String?,
    )

    @Serializable
    data class AppInfo(
        val name: String = "com.meditech.PatientPhm",
        val version: String = "1.19.1.62",
    )

    @Serializable
    data class OSInfo(
        val name: String = "Android",
        val version: String = Build.VERSION.RELEASE,
    )

    @Serializable
    data class DeviceInfo(
        val make: String? =
            Build.MANUFACTURER,
        val model: String? = Build.MODEL,
    )

    private companion object {
        const val BEARER_TOKEN = "YOUR_BEARER_TOKEN"
    }
}
