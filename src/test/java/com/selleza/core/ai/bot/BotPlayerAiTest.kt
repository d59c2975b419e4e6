/*
 * Checks the bot's choice of intents and two of its lane helpers against hand-built match states.
 * Each test gets a state from match(), which takes MatchFactory's state with P2 as the bot seat,
 * gives every player full energy and charge, and swaps in only the units the test places. red()
 * and blue() fix a column for each side, so a test varies only rows. decide is asked which ticks
 * produce intents, counterPick which type answers a lane, and mostPressuredLane which lane needs
 * help.
 */
package com.selleza.core.ai.bot

import com.selleza.core.model.BotDifficulty
import com.selleza.core.model.MatchState
import com.selleza.core.model.PlayerId
import com.selleza.core.model.TeamId
import com.selleza.core.model.UnitEntity
import com.selleza.core.model.UnitType
import com.selleza.core.model.Vec2i
import com.selleza.core.net.PlayerIntent
import com.selleza.core.sim.MatchFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BotPlayerAiTest {
    /** P2 is the bot seat; both players hold full energy and enough charge for any god power. */
    private fun match(difficulty: BotDifficulty, vararg us: UnitEntity): MatchState {
        val s = MatchFactory.create(false, true, botDifficulty = difficulty)
        // nextUnitId is set above the ids unit() hands out, so ids the simulation assigns cannot
        // collide with the test's own.
        return s.copy(
            players = s.players.mapValues { (_, p) -> p.copy(energy = 100, godPowerCharge = 10) },
            units = us.toList(),
            nextUnitId = 100,
        )
    }

    /**
     * Per-instance counter; JUnit 4 builds a fresh test instance for each test method, so ids
     * start at 1 in every test.
     */
    private var nextId = 1
    private fun unit(team: TeamId, type: UnitType, x: Int, y: Int) =
        UnitEntity(nextId++, team, type, Vec2i(x, y), type.maxHp)

    /**
     * Red units stand at column 15 and blue melee at column 8; only the row matters to the lane
     * checks.
     */
    private fun red(type: UnitType, y: Int) = unit(TeamId.RED, type, 15, y)
    private fun blue(y: Int) = unit(TeamId.BLUE, UnitType.MELEE, 8, y)

    @Test
    fun actsOnlyForBotSeatOnItsDifficultysTicks() {
        // P1 is not the bot seat, so nothing comes back even on HARD at tick 0.
        assertTrue(BotPlayerAi.decide(match(BotDifficulty.HARD), PlayerId.P1).isEmpty())
        val ticks = listOf(BotDifficulty.EASY to 8, BotDifficulty.MEDIUM to 3, BotDifficulty.HARD to 1)
        for ((difficulty, every) in ticks) {
            val s = match(difficulty)
            // Over ticks 0..24, EASY must act only on 0, 8, 16, 24, MEDIUM on every third tick
            // from 0 (9 ticks), and HARD on all 25.
            val acting = (0..24).filter { BotPlayerAi.decide(s.copy(tick = it), PlayerId.P2).isNotEmpty() }
            assertEquals(difficulty.name, (0..24 step every).toList(), acting)
        }
    }

    @Test
    fun easyNeverCastsGodPower() {
        // Two blue melee on adjacent rows make a target for a god power; the same state casts on
        // HARD and not on EASY.
        val cluster = arrayOf(blue(7), blue(8))
        val cast = { d: BotDifficulty ->
            BotPlayerAi.decide(match(d, *cluster), PlayerId.P2).any { it is PlayerIntent.GodPower }
        }
        assertTrue(cast(BotDifficulty.HARD))
        assertFalse(cast(BotDifficulty.EASY))
    }

    @Test
    fun counterPickAnswersMostCommonEnemyTypeInLaneBand() {
        // The team argument is the picker's side: red units are the enemies counted around row 7.
        fun pick(vararg us: UnitEntity) = BotPlayerAi.counterPick(match(BotDifficulty.MEDIUM, *us), TeamId.BLUE, 7)
        assertEquals(UnitType.MELEE, pick())
        assertEquals(UnitType.TANK, pick(red(UnitType.MELEE, 7)))
        // Red ranged at rows 4 and 10 are each 3 rows from 7, inside the band, so two ranged
        // outnumber one melee and melee answers them.
        assertEquals(UnitType.MELEE, pick(red(UnitType.RANGED, 4), red(UnitType.RANGED, 10), red(UnitType.MELEE, 7)))
        // Tanks win ties.
        assertEquals(UnitType.RANGED, pick(red(UnitType.TANK, 7), red(UnitType.MELEE, 7)))
        // Tanks outside the ±3 band and own tanks don't count.
        val ownTank = unit(TeamId.BLUE, UnitType.TANK, 8, 7)
        // The red tank at row 11 is 4 rows off and the blue tank is friendly, leaving one red
        // melee, so tank is picked.
        assertEquals(UnitType.TANK, pick(red(UnitType.TANK, 11), ownTank, red(UnitType.MELEE, 7)))
    }

    @Test
    fun mostPressuredLaneIsWhereEnemiesOutweighOwnUnits() {
        // Asked for red, so blue units are the enemies that weigh on a lane.
        fun lane(vararg us: UnitEntity) = BotPlayerAi.mostPressuredLane(match(BotDifficulty.HARD, *us), TeamId.RED)
        assertEquals(2, lane()) // ties go to the first lane
        // A single blue unit at row 11 moves the answer from the default lane 2 to lane 10.
        assertEquals(10, lane(blue(11)))
        // Row 6: 2 enemies, 3 own units (score 1); row 10: 1 enemy (score 2).
        val mine = Array(3) { red(UnitType.MELEE, 6) }
        assertEquals(10, lane(blue(6), blue(6), *mine, blue(10)))
    }
}
