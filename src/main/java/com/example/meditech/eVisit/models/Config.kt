/*
 * Declares a kotlinx-serializable configuration of feature flags and logging settings, plus a
 * lazily built fallback instance. Feature flags have defaults, so they can be missing from decoded
 * input, while logging has no default and must be present.
 */
package com.example.meditech.eVisit.models

import kotlinx.serialization.Serializable

@Serializable
data class Config(
    val featureFlags: FeatureFlags = FeatureFlags(),
    val logging: LoggingConfig
) {
    companion object {
        /**
         * Built on first access, then the same instance is returned each time. Its rules list
         * holds one wildcard rule string.
         */
        val default by lazy {
            Config(
                featureFlags = FeatureFlags(),
                logging = LoggingConfig(
                    host = "logging-host.example",
                    endpoint = "basic-logging",
                    rules = listOf("urn:mhealth:logging:rule:*:*:disable")
                )
            )
        }
    }

    @Serializable
    data class FeatureFlags(
        val enableJailbreakCheck: Boolean? = false,
        val preventLoadOnJailbreak: Boolean? = false
    )

    @Serializable
    data class LoggingConfig(
        val host: String,
        val endpoint: String,
        val rules: List<String>
    )
}
