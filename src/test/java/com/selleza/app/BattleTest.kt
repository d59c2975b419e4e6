/*
 * Robolectric tests that run the battle inside MainActivity with a paused choreographer, so frames
 * and the match clock advance only when a test idles the main looper. Sounds are checked through
 * the RecordingSoundPool shadow, whose record is cleared before each activity is built. Two tests
 * start from Home with its buttons; the other two go through practice(), which puts BattleScreen
 * on a LocalMatchClient the test keeps, so it can read unit positions and player state from
 * snapshots.
 */
package com.selleza.app

import android.os.Looper
import android.view.View
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.lifecycleScope
import com.selleza.app.ComposeRobo.allTexts
import com.selleza.app.ComposeRobo.click
import com.selleza.app.ComposeRobo.frames
import com.selleza.app.ComposeRobo.isEnabled
import com.selleza.app.ComposeRobo.tapTile
import com.selleza.app.audio.rememberGameSfx
import com.selleza.app.battle.BattleScreen
import com.selleza.app.net.LocalMatchClient
import com.selleza.app.ui.theme.AstraTheme
import com.selleza.core.model.BotDifficulty
import com.selleza.core.model.PlayerId
import com.selleza.core.model.TeamId
import com.selleza.core.net.MatchSnapshot
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/**
 * The shadow records every SoundPool so a test can ask whether a sound resource played.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingSoundPool::class])
class BattleTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var root: View

    @Before fun setUp() {
        // Paused before the activity is built, so setup() does not spin on animations and frames
        // come only from the test.
        ShadowChoreographer.setPaused(true)
        RecordingSoundPool.pools.clear()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        root = controller.get().window.decorView
        frames()
    }

    @After fun tearDown() {
        // Idling after destroy lets queued main-thread work finish before the next test.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Advances the match clock by [n] ticks of 100 ms, a frame each. */
    private fun ticks(n: Int) = repeat(n) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    private fun texts() = allTexts(root)

    /**
     * The battle as MainActivity joins it for practice (BattleScreen on a LocalMatchClient), with
     * the client in the test's hands so it can read where the units stand.
     */
    private fun practice(manual: Boolean, difficulty: BotDifficulty): LocalMatchClient {
        val activity = controller.get()
        val local = LocalMatchClient(activity.lifecycleScope)
        // Replaces Home with the battle; Leave does nothing here, and the grid is off.
        activity.setContent {
            AstraTheme {
                BattleScreen(local.state.collectAsState().value, rememberGameSfx(), local::sendIntent, local::rematch, {}, false)
            }
        }
        // The match starts after the content is set, and frames() lets the first snapshot compose.
        local.startVsBot(manual, difficulty)
        frames()
        return local
    }

    /**
     * Throws if no snapshot has arrived yet.
     */
    private fun LocalMatchClient.snap(): MatchSnapshot = state.value.snapshot!!

    @Test
    fun practiceFromHomeSummonsAtBlueSpawn() {
        click(root, "Medium")
        frames()
        click(root, "Start Practice (Medium)")
        frames()
        // The status line names the difficulty and the control mode chosen on Home.
        assertTrue(texts().toString(), "In battle · Medium · Manual" in texts())
        assertTrue(RecordingSoundPool.played(R.raw.sfx_match_start))
        // Parses the number between "Energy " and " /"; for example, a label starting "Energy 45
        // /" gives 45.
        val energy = { texts().first { it.startsWith("Energy ") }.substringAfter("Energy ").substringBefore(" /").toInt() }
        val before = energy()
        click(root, "Gadadari 30")
        ticks(1)
        frames()
        assertTrue(RecordingSoundPool.played(R.raw.sfx_summon))
        // The summon costs 30, and the test asks only for a drop of more than 20, which leaves
        // room for energy gained during the tick.
        assertTrue("${energy()} after $before", energy() < before - 20)
        // After the summon, energy is below the 70 this unit costs.
        assertFalse(isEnabled(root, "Maharathi 70"))
        // The unit stands on the first blue spawn: a tap there selects it.
        tapTile(root, 3, 6)
        frames()
        assertTrue(RecordingSoundPool.played(R.raw.sfx_select))
    }

    @Test
    fun selectMoveAndAttackDriveTheUnit() {
        // Manual control keeps units still unless ordered, so the positions checked below come
        // from orders alone.
        val local = practice(manual = true, difficulty = BotDifficulty.HARD)
        click(root, "Gadadari 30")
        ticks(2)
        val mine = local.snap().units.single { it.team == TeamId.BLUE }
        tapTile(root, mine.x, mine.y)
        ticks(1)
        // The selection reaches the match as the player's selectedUnitId.
        assertEquals(mine.id, local.snap().players.first { it.id == PlayerId.P1 }.selectedUnitId)

        tapTile(root, 6, 7)
        // Thirty ticks (3 s of clock) give the unit time to walk to (6, 7).
        ticks(30)
        val moved = local.snap().units.first { it.id == mine.id }
        assertEquals(6 to 7, moved.x to moved.y)
        assertTrue(RecordingSoundPool.played(R.raw.sfx_move))

        // Under manual control the unit would stand; ordered to attack, it goes after its target.
        val enemy = local.snap().units.first { it.team == TeamId.RED }
        tapTile(root, enemy.x, enemy.y)
        ticks(1)
        val chasing = local.snap().units.first { it.id == mine.id }
        // One tick after the attack order the unit has already left its tile.
        assertNotEquals(6 to 7, chasing.x to chasing.y)
        ticks(60)
        val target = local.snap().units.firstOrNull { it.id == enemy.id }
        // The target is either gone or below full hp.
        assertTrue("$target", target == null || target.hp < target.maxHp)
    }

    @Test
    fun godPowerArmsWithKillsAndStrikesWhereTapped() {
        // Auto mode lets fights happen, and the kills from them charge the god power.
        val local = practice(manual = false, difficulty = BotDifficulty.EASY)
        var guard = 0
        // Charge for II Blast leaves enough for a second I Spark, which waits out the cooldown.
        while (!isEnabled(root, "II Blast") && guard++ < 300) ticks(5)
        assertTrue(isEnabled(root, "I Spark"))
        assertFalse(isEnabled(root, "III Nova"))

        click(root, "I Spark")
        // Frames let the armed tier recompose before the map tap.
        frames(2)
        val enemy = local.snap().units.first { it.team != TeamId.BLUE }
        tapTile(root, enemy.x, enemy.y)
        ticks(1)
        val after = local.snap()
        assertEquals(1, after.godPowersUsed)
        // The Spark is disabled again at once after the cast.
        assertFalse(isEnabled(root, "I Spark"))
        val struck = after.units.firstOrNull { it.id == enemy.id }
        // The struck enemy is either killed or left stunned.
        assertTrue("$struck", struck == null || struck.stunTicks > 0)
        assertTrue(RecordingSoundPool.played(R.raw.sfx_god_spark))
    }

    @Test
    fun matchEndShowsResultThenRematchAndLeave() {
        click(root, "Hard")
        frames()
        click(root, "Start Practice (Hard)")
        var guard = 0
        // Waits up to 100 rounds of 10 ticks for either result to show.
        while ("Defeat" !in texts() && "Victory" !in texts() && guard++ < 100) ticks(10)
        assertTrue(texts().toString(), "Defeat" in texts())
        // The result card shows telemetry that starts with "ticks=".
        assertTrue(texts().any { it.startsWith("ticks=") })
        assertTrue(RecordingSoundPool.played(R.raw.sfx_defeat))

        // Clears the record so the match-start check below proves the rematch played it.
        RecordingSoundPool.pools.forEach { it.clearPlayed() }
        click(root, "Rematch")
        frames()
        assertTrue(RecordingSoundPool.played(R.raw.sfx_match_start))
        assertFalse("Defeat" in texts())
        assertTrue(texts().toString(), "In battle · Hard · Manual" in texts())

        click(root, "Leave")
        frames()
        // Leave returns to Home, whose title is checked.
        assertTrue(texts().toString(), "ASTRA WARS" in texts())
    }
}
