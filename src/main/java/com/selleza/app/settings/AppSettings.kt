/*
 * Holds four user preferences in a private SharedPreferences file. No values are cached: each
 * getter reads the file's current value and each setter writes it with apply(). So every
 * AppSettings built on the same app sees the same values, and a write is visible to the next read
 * straight away.
 */
package com.selleza.app.settings

import android.content.Context
import com.selleza.core.model.BotDifficulty

/**
 * Persisted user preferences (SharedPreferences) — sound, control mode,
 * bot difficulty and grid display.
 */
class AppSettings(context: Context) {
    /**
     * Using the application context means holding this object does not keep the passed-in Activity
     * alive.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var soundEnabled: Boolean
        get() = prefs.getBoolean(KEY_SOUND, true)
        set(v) = prefs.edit().putBoolean(KEY_SOUND, v).apply()

    var manualControl: Boolean
        get() = prefs.getBoolean(KEY_MANUAL, true)
        set(v) = prefs.edit().putBoolean(KEY_MANUAL, v).apply()

    // Falls back to EASY when the stored value is not a valid difficulty name.
    var botDifficulty: BotDifficulty
        get() = runCatching {
            // A missing key yields the default string "EASY". A stored string that is not an
            // exact, case-sensitive enum name makes valueOf throw, and runCatching catches that.
            BotDifficulty.valueOf(prefs.getString(KEY_BOT_DIFF, "EASY")!!)
        }.getOrDefault(BotDifficulty.EASY)
        set(v) = prefs.edit().putString(KEY_BOT_DIFF, v.name).apply()

    var showGrid: Boolean
        get() = prefs.getBoolean(KEY_GRID, false)
        set(v) = prefs.edit().putBoolean(KEY_GRID, v).apply()

    companion object {
        // Renaming any of these strings orphans values already saved under the old name, so users
        // silently get the defaults again.
        private const val PREFS = "astra_wars_settings"
        private const val KEY_SOUND = "sound_enabled"
        private const val KEY_MANUAL = "manual_control"
        private const val KEY_BOT_DIFF = "bot_difficulty"
        private const val KEY_GRID = "show_grid"
    }
}
