/*
 * Robolectric tests of AppSettings through the app: values changed on the Settings screen are
 * still there after the activity is destroyed and a new one starts, and with sound off a battle
 * summon plays nothing. A separate test writes an unknown difficulty name straight to preferences
 * and expects EASY back.
 */
package com.selleza.app

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.selleza.app.ComposeRobo.allTexts
import com.selleza.app.ComposeRobo.click
import com.selleza.app.ComposeRobo.frames
import com.selleza.app.settings.AppSettings
import com.selleza.core.model.BotDifficulty
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingSoundPool::class])
class SettingsTest {
    @Before fun setUp() {
        ShadowChoreographer.setPaused(true)
        // Clearing the record keeps sounds from earlier tests out of this one.
        RecordingSoundPool.pools.clear()
    }

    /** Starts MainActivity, runs [block] on its window, then ends it as a user leaving would. */
    private fun withApp(block: (android.view.View) -> Unit) {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        frames()
        // The finally block tears the activity down even when an assertion in the block fails.
        try {
            block(controller.get().window.decorView)
        } finally {
            controller.pause().stop().destroy()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun settingsPersistAndSoundOffMutesBattle() {
        withApp { root ->
            click(root, "Settings")
            frames()
            // Sound is still on here, so opening Settings plays the tap sound.
            assertTrue(RecordingSoundPool.played(R.raw.sfx_ui_tap))
            // Each click flips one switch row: sound turns off, manual control flips from its
            // current value, and the grid turns on.
            click(root, "Sound")
            click(root, "Manual unit control")
            click(root, "Show grid")
            click(root, "Hard")
            frames()
            click(root, "Back")
            frames()
            assertTrue(allTexts(root).toString(), "Start Practice (Hard)" in allTexts(root))
        }
        // Read through a new AppSettings after the activity is gone, so only stored values can
        // pass these checks.
        val settings = AppSettings(RuntimeEnvironment.getApplication())
        assertFalse(settings.soundEnabled)
        assertFalse(settings.manualControl)
        assertTrue(settings.showGrid)
        assertEquals(BotDifficulty.HARD, settings.botDifficulty)

        // Cleared so the check below sees only the second run's pools.
        RecordingSoundPool.pools.clear()
        withApp { root ->
            val texts = allTexts(root)
            assertTrue(texts.toString(), "Start Practice (Hard)" in texts)
            // Home reflects manual control off.
            assertTrue(texts.any { it.startsWith("Auto lanes ON") })
            // With sound off, a summon in battle (an unconditional GameSfx call) stays silent.
            click(root, "Start Practice (Hard)")
            frames()
            click(root, "Gadadari 30")
            frames()
            assertTrue(allTexts(root).toString(), "In battle · Hard · Auto" in allTexts(root))
            // The summon happened, as the status line shows, yet no summon sound was recorded.
            assertFalse(RecordingSoundPool.played(R.raw.sfx_summon))
        }
    }

    @Test
    fun unknownStoredDifficultyFallsBackToEasy() {
        // commit() writes the unknown name synchronously before the read below.
        RuntimeEnvironment.getApplication()
            .getSharedPreferences("astra_wars_settings", Context.MODE_PRIVATE)
            .edit().putString("bot_difficulty", "NIGHTMARE").commit()
        assertEquals(BotDifficulty.EASY, AppSettings(RuntimeEnvironment.getApplication()).botDifficulty)
    }
}
