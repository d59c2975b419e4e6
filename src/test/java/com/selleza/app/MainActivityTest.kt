/*
 * Robolectric check that MainActivity opens on Home, showing its title, the match and room
 * entries, practice at Easy, and Settings.
 */
package com.selleza.app

import android.os.Looper
import com.selleza.app.ComposeRobo.allTexts
import com.selleza.app.ComposeRobo.frames
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>

    // Home's endless hero drift would make setup() spin: paused, one vsync per clock advance.
    @Before fun setUp() {
        ShadowChoreographer.setPaused(true)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        frames()
    }

    @After fun tearDown() {
        // Idling after destroy drains the main-thread work that teardown queued.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startShowsHome() {
        val texts = allTexts(controller.get().window.decorView)
        // Every listed label must appear among the window's semantics texts.
        for (t in listOf("ASTRA WARS", "Quick Match", "Create Room", "Start Practice (Easy)", "Join Room", "Settings")) {
            assertTrue("$t in $texts", t in texts)
        }
    }
}
