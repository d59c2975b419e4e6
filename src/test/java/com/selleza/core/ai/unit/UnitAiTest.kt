/*
 * Checks how units pick targets through UnitAi.acquireTarget, and what one MatchSimulator.tick
 * does with stuns, a unit in the way and enemies near a nexus. match(manual) sets player 1's
 * manual control and swaps in only the given units, whose ids each test fixes by hand. Results are
 * read back from the target id returned or from the state after the tick.
 */
package com.selleza.core.ai.unit

import com.selleza.core.model.PlayerId
import com.selleza.core.model.TeamId
import com.selleza.core.model.UnitEntity
import com.selleza.core.model.UnitType
import com.selleza.core.model.Vec2i
import com.selleza.core.net.PlayerIntent
import com.selleza.core.sim.MatchFactory
import com.selleza.core.sim.MatchSimulator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UnitAiTest {
    private fun match(manual: Boolean, vararg us: UnitEntity) =
        MatchFactory.create(false, true, player1ManualControl = manual).copy(units = us.toList(), nextUnitId = 100)

    private fun unit(id: Int, team: TeamId, x: Int, y: Int, type: UnitType = UnitType.MELEE) =
        UnitEntity(id, team, type, Vec2i(x, y), type.maxHp)

    @Test
    fun orderedAttackIsKeptWhateverTheRange() {
        // An order to attack id 2 is set on the attacker before any target search.
        val attacker = unit(1, TeamId.BLUE, 5, 5).copy(orderedAttackId = 2)
        val far = unit(2, TeamId.RED, 18, 12)
        // At 1 hp and one tile away, this enemy would be the easy pick; the order still wins over
        // it.
        val weakNeighbour = unit(3, TeamId.RED, 6, 5).copy(hp = 1)
        assertEquals(2, UnitAi.acquireTarget(attacker, match(false, attacker, far, weakNeighbour)))
    }

    @Test
    fun underManualControlNoUnitPicksTargetInAggroRange() {
        val blue = unit(1, TeamId.BLUE, 5, 5)
        val red = unit(2, TeamId.RED, 8, 5) // in aggro range (5), out of attack range (1)
        assertEquals(2, UnitAi.acquireTarget(blue, match(false, blue, red)))
        assertEquals(1, UnitAi.acquireTarget(red, match(false, blue, red)))
        // Manual control stops automatic targeting for both teams, not only player 1's blue units.
        assertNull(UnitAi.acquireTarget(blue, match(true, blue, red)))
        assertNull(UnitAi.acquireTarget(red, match(true, blue, red)))
    }

    @Test
    fun stunnedUnitDoesNotMove() {
        // The ranged unit stays stunned for 3 ticks, longer than the single tick run here.
        val s = match(true, unit(1, TeamId.BLUE, 5, 5, UnitType.RANGED).copy(stunTicks = 3))
        val next = MatchSimulator.tick(s, listOf(PlayerIntent.Move(PlayerId.P1, 1, Vec2i(9, 5))))
        assertEquals(Vec2i(5, 5), next.unitById(1)!!.pos)
        // The move order is still recorded though the unit stays put.
        assertEquals(Vec2i(9, 5), next.unitById(1)!!.orderedMove)
    }

    @Test
    fun orderedMoveGoesAroundAUnitInTheWay() {
        // Unit 2 stands at (9, 5), on the straight line from unit 1 to (11, 5).
        val s = match(true, unit(1, TeamId.BLUE, 8, 5), unit(2, TeamId.BLUE, 9, 5))
        val next = MatchSimulator.tick(s, listOf(PlayerIntent.Move(PlayerId.P1, 1, Vec2i(11, 5))))
        // The failure message prints the unit; either diagonal step around the blocker passes.
        assertTrue("${next.unitById(1)}", next.unitById(1)!!.pos in setOf(Vec2i(9, 4), Vec2i(9, 6)))
    }

    @Test
    fun nexusIsAttackedOnlyWithNoEnemyInRange() {
        // Ordered at a far target and on move cooldown, the melee neither strikes nor leaves the nexus.
        val striker = unit(1, TeamId.BLUE, 19, 7).copy(orderedAttackId = 2, moveCd = 5)
        // The ordered target at (10, 12) is far out of melee reach.
        val far = unit(2, TeamId.RED, 10, 12)
        val free = MatchSimulator.tick(match(true, striker, far), emptyList())
        // The nexus starts at 500 hp; exactly one melee hit lands on it.
        assertEquals(500 - UnitType.MELEE.damage, free.nexuses.getValue(TeamId.RED).hp)
        // A red unit at (18, 8) is diagonally adjacent to the striker at (19, 7), so it is in
        // range and the nexus is spared.
        val guarded = MatchSimulator.tick(match(true, striker, far, unit(3, TeamId.RED, 18, 8)), emptyList())
        assertEquals(500, guarded.nexuses.getValue(TeamId.RED).hp)
    }
}
