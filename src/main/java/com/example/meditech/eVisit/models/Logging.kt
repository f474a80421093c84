/*
 * Describes a log event as a message plus one of five severity levels.
 */
package com.example.meditech.eVisit.models

class Logging {
    interface Event {
        val message: String
        val severity: Severity
    }

    enum class Severity {
        DEBUG,
        INFO,
        NOTICE,
        WARNING,
        ERROR,
    }
}
