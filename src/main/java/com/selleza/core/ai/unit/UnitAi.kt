/*
 * Decides each unit's attack target and where it should walk, and says whether it may strike a
 * unit or a nexus. acquireTarget and desiredDestination only read MatchState. refreshPath combines
 * the destination with Pathfinding and returns a copy of the unit with a fresh path, treating
 * occupied tiles as blocked. Player orders come before automatic behaviour, and manual control
 * turns off aggro and lane pushing.
 */
package com.selleza.core.ai.unit

import com.selleza.core.model.MatchState
import com.selleza.core.model.NEXUS_MAX_HP
import com.selleza.core.model.TeamId
import com.selleza.core.model.UnitEntity
import com.selleza.core.model.Vec2i
import com.selleza.core.model.isPlayerTeam
import com.selleza.core.model.opponent
import kotlin.random.Random

object UnitAi {
    fun acquireTarget(unit: UnitEntity, state: MatchState): Int? {
        // Priority runs as follows: a living enemy named by an attack order, then the lowest-HP
        // enemy in attack range with ties going to the nearest, then the fallbacks below.
        unit.orderedAttackId?.let { id ->
            val target = state.unitById(id)
            if (target != null && target.hp > 0 && target.team != unit.team) return id
        }
        val enemies = state.livingUnits()
            .filter { it.team != unit.team }
        val inAttackRange = enemies
            .filter { it.pos.chebyshev(unit.pos) <= unit.type.attackRange }
            .minWithOrNull(compareBy<UnitEntity> { it.hp }.thenBy { it.pos.manhattan(unit.pos) })
        if (inAttackRange != null) return inAttackRange.id

        // Under manual control units never pick their own targets: only a player-controlled unit
        // on an ordered move keeps its targetId, and every other unit gets null.
        if (state.manualControl) {
            return if (unit.playerControlled && unit.orderedMove != null) unit.targetId else null
        }

        if (unit.playerControlled && unit.orderedMove != null) return unit.targetId
        val nearest = enemies
            .filter { it.pos.chebyshev(unit.pos) <= unit.type.aggroRange }
            .minWithOrNull(compareBy<UnitEntity> { it.pos.manhattan(unit.pos) }.thenBy { it.hp })
        return nearest?.id
    }

    fun desiredDestination(unit: UnitEntity, state: MatchState): Vec2i? {
        val enemyInRange = state.livingUnits().any {
            it.team != unit.team && it.pos.chebyshev(unit.pos) <= unit.type.attackRange
        }
        // Null means the unit stays put: any enemy within attack range holds it in place to fight.
        if (enemyInRange) return null

        if (unit.orderedMove != null) return unit.orderedMove

        unit.targetId?.let { id ->
            val target = state.unitById(id)
            if (target != null && target.hp > 0) {
                return if (unit.pos.chebyshev(target.pos) <= unit.type.attackRange) null else target.pos
            }
        }

        if (state.manualControl) return null

        if (unit.team == TeamId.NEUTRAL) {
            val roam = state.map.allFloor().filter { it.x in 8..14 && it.y in 4..10 }
            // Seeding with the unit id and tick gives a repeatable roam tile per unit and tick,
            // chosen from floor tiles in the box x 8..14, y 4..10.
            return roam.randomOrNull(Random(unit.id * 31L + state.tick)) ?: return null
        }

        return pushLaneGoal(unit, state)
    }

    /** Lane approach point in front of the enemy nexus, or the nexus itself if that point is blocked. */
    fun pushLaneGoal(unit: UnitEntity, state: MatchState): Vec2i {
        val enemyTeam = unit.team.opponent()
        // With no player opponent the unit's own tile is returned, which refreshPath treats as
        // arrival.
        if (!enemyTeam.isPlayerTeam()) return unit.pos
        val nexus = state.nexuses.getValue(enemyTeam)
        // The lane is chosen by the current row: for example, a unit at y 6 falls in the middle
        // band and heads for row 7 at the nexus column.
        val laneY = when {
            unit.pos.y <= 5 -> 4
            unit.pos.y >= 9 -> 10
            else -> 7
        }
        val approach = Vec2i(nexus.pos.x, laneY)
        return if (state.map.isWalkable(approach)) approach else nexus.pos
    }

    fun refreshPath(
        unit: UnitEntity,
        state: MatchState,
        occupied: Set<Vec2i>,
    ): UnitEntity {
        if (unit.stunTicks > 0) {
            // A stunned unit drops its path and gets a move cooldown of at least one tick.
            return unit.copy(path = emptyList(), moveCd = maxOf(unit.moveCd, 1))
        }
        val dest = desiredDestination(unit, state) ?: return unit.copy(path = emptyList())
        // Reaching the destination also clears orderedMove, which ends a player move order.
        if (dest == unit.pos) return unit.copy(path = emptyList(), orderedMove = null)
        val path = Pathfinding.findPath(state.map, unit.pos, dest, occupied)
        return unit.copy(path = path)
    }

    fun canAttack(unit: UnitEntity, target: UnitEntity): Boolean {
        if (unit.stunTicks > 0 || unit.attackCd > 0) return false
        if (unit.team == target.team) return false
        return unit.pos.chebyshev(target.pos) <= unit.type.attackRange
    }

    fun canAttackNexus(unit: UnitEntity, nexusPos: Vec2i): Boolean {
        if (!unit.team.isPlayerTeam()) return false
        if (unit.stunTicks > 0 || unit.attackCd > 0) return false
        return unit.pos.chebyshev(nexusPos) <= unit.type.attackRange
    }

    /**
     * The result is clamped at zero, so 30 HP hit for 50 gives 0 rather than -20.
     */
    fun damageToNexus(remainingHp: Int, damage: Int): Int =
        (remainingHp - damage).coerceAtLeast(0)

    /** Higher = nexus worth focusing (lower HP = under threat). */
    fun nexusThreatScore(hp: Int): Float = 1f - (hp / NEXUS_MAX_HP.toFloat())
}
