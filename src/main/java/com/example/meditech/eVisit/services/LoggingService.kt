/*
 * Sends events to cloud logging for a single site. The CloudLogging client is created the first
 * time an event is logged, and each event is sent on its own new thread.
 */
package com.example.meditech.eVisit.services

import com.example.meditech.eVisit.models.CloudLogging
import kotlin.concurrent.thread

class LoggingService(val siteId: String, val siteName: String) {

    /**
     * Built once per service instance from siteId and siteName.
     */
    private val cloudLogging: CloudLogging by lazy {
        CloudLogging(
            CloudLogging.SiteInfo(
                siteId,
                siteName
            )
        )
    }

    companion object {
        /**
         * A shared instance for logging when no site is known.
         */
        val siteless: LoggingService by lazy {
            LoggingService(
                "mhealth-logging-no-site",
                "Siteless Logging Connection"
            )
        }
    }

    /**
     * Runs the cloud log on a separate thread to avoid blocking the main/UI thread
     */
    fun log(event: CloudLogging.Event) {
        // A new thread is started for each event, so events are not guaranteed to be delivered in
        // the order they were logged.
        thread {
            cloudLogging.log(event)
        }
    }
}
