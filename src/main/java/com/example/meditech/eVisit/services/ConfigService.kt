package com.example.meditech.eVisit.services

import android.content.Context
import com.example.meditech.eVisit.models.Config
import kotlinx.serialization.json.Json

object ConfigService {

    private var loaded = false

    /**
     * The settings in force. Setting it (as a run or a test does to point logging elsewhere)
     * keeps load() from replacing it.
     */
    var config: Config = Config.default
        set(value) {
            field = value
            loaded = true
        }

    /**
     * Reads assets/config.json once; Config.default stands when it can't be read.
     */
    fun load(context: Context) {
        // The setter marks loaded too, so a config set before load() stays.
        if (loaded) return
        config = try {
            context.assets.open("config.json").bufferedReader().use {
                // Keys the Config model doesn't know are skipped instead of failing the read.
                Json { ignoreUnknownKeys = true }.decodeFromString(Config.serializer(), it.readText())
            }
        } catch (e: Exception) {
            // A failed read still counts as loaded; later calls don't retry.
            Config.default
        }
    }
}
