package com.selleza.core.ai.bot

import com.selleza.core.model.BotDifficulty
import com.selleza.core.model.GodPowerTier
import com.selleza.core.model.MatchState
import com.selleza.core.model.PlayerId
import com.selleza.core.model.TEAM_ARMY_CAP
import com.selleza.core.model.TeamId
import com.selleza.core.model.UnitType
import com.selleza.core.model.Vec2i
import com.selleza.core.model.opponent
import com.selleza.core.model.team
import com.selleza.core.net.PlayerIntent
import kotlin.math.abs
import kotlin.random.Random

/**
 * Baseline bot opponent.
 *
 * The bot is layered so each difficulty is "the same model, switched on more of the time":
 *  - EASY:   acts every 8th tick, random-type summons, often skips moves, never uses god power.
 *  - MEDIUM: acts every 3rd tick, counter-picks summons, uses god power on clusters of 2+.
 *  - HARD:   every-tick decisions, counter-picks summons into the most-pressured lane,
 *            keeps no energy reserve and fires god power at any enemy.
 *
 * It only ever uses [PlayerIntent]s — exactly the commands a human would send — so it plays by
 * the same rules. Randomness is seeded from the match tick, so decisions are deterministic.
 */
object BotPlayerAi {
    fun decide(state: MatchState, playerId: PlayerId): List<PlayerIntent> {
        if (state.winner != null) return emptyList()
        val player = state.players[playerId] ?: return emptyList()
        if (!player.isBot) return emptyList()
        val difficulty = state.botDifficulty
        val throttle = when (difficulty) {
            BotDifficulty.EASY -> 8
            BotDifficulty.MEDIUM -> 3
            BotDifficulty.HARD -> 1
        }
        // Tick 0 and every multiple of the throttle act. EASY acts on ticks 0, 8, 16 and so on.
        if (state.tick % throttle != 0) return emptyList()

        val team = playerId.team()
        return buildList {
            // Intents go out in a fixed order: summon, then unit order, then god power. One acting
            // tick yields at most three intents.
            summonIntent(state, playerId, team, difficulty)?.let(::add)
            micromanageIntent(state, playerId, team, difficulty)?.let(::add)
            if (difficulty != BotDifficulty.EASY) {
                godPowerIntent(state, playerId, team, difficulty)?.let(::add)
            }
        }
    }

    private fun summonIntent(
        state: MatchState,
        playerId: PlayerId,
        team: TeamId,
        difficulty: BotDifficulty,
    ): PlayerIntent.Summon? {
        // decide() has already found this player, so getValue does not throw here.
        val player = state.players.getValue(playerId)
        val lane = mostPressuredLane(state, team)
        val type: UnitType = when (difficulty) {
            BotDifficulty.EASY -> listOf(UnitType.MELEE, UnitType.RANGED, UnitType.TANK)
                .random(Random(state.tick * 17L + playerId.ordinal))
            BotDifficulty.MEDIUM, BotDifficulty.HARD -> counterPick(state, team, lane)
        }
        if (player.energy < type.energyCost) return null
        // Respect the per-type population cap.
        val typeCount = state.livingUnits().count { it.team == team && it.type == type }
        if (typeCount >= type.populationCap) return null
        // Respect the team-wide unit cap.
        val totalUnits = state.livingUnits().count { it.team == team }
        if (totalUnits >= TEAM_ARMY_CAP) return null
        // Keep an energy reserve while the own nexus is healthy.
        val nexusHp = state.nexuses.getValue(team).hp
        val reserve = when (difficulty) {
            BotDifficulty.EASY -> 35
            BotDifficulty.MEDIUM -> 15
            BotDifficulty.HARD -> 0
        }
        // The reserve only applies while the nexus has more than 200 hp. For example, with MEDIUM
        // and a cost of 30, the bot needs 45 energy to summon. Below 200 hp it spends down to the
        // bare cost.
        if (nexusHp > 200 && player.energy < type.energyCost + reserve) return null
        return PlayerIntent.Summon(playerId, type, lane)
    }

    private fun micromanageIntent(
        state: MatchState,
        playerId: PlayerId,
        team: TeamId,
        difficulty: BotDifficulty,
    ): PlayerIntent? {
        val mine = state.livingUnits().filter { it.team == team }
        if (mine.isEmpty()) return null
        // Pick an idle (no current orders) unit with the highest score of hp + damage * 3.
        val candidate = mine
            .filter { it.orderedMove == null && it.orderedAttackId == null }
            .maxByOrNull { it.hp + it.type.damage * 3 }
            ?: return null

        // Find nearest enemy unit; if within engagement range, attack it; otherwise march to a
        // chosen lane near the enemy nexus.
        val enemies = state.livingUnits().filter { it.team != team }
        val engageRange = when (difficulty) {
            BotDifficulty.EASY -> 3
            BotDifficulty.MEDIUM -> 6
            BotDifficulty.HARD -> 9
        }
        // Engagement uses Manhattan distance, while god power clustering uses Chebyshev distance.
        val nearest = enemies.minByOrNull { it.pos.manhattan(candidate.pos) }
        if (nearest != null && nearest.pos.manhattan(candidate.pos) <= engageRange) {
            return PlayerIntent.Attack(playerId, candidate.id, nearest.id)
        }

        // The seed is built from tick and unit id, so a replay gives the same skip. EASY skips
        // about 55% of marches.
        if (difficulty == BotDifficulty.EASY && Random(state.tick + candidate.id).nextFloat() < 0.55f) {
            return null
        }
        val lane = mostPressuredLane(state, team)
        val target = state.nexuses.getValue(team.opponent()).pos
        val dest = Vec2i(target.x, lane)
        // If the lane point at the enemy nexus column is not walkable, the unit heads for the
        // nexus tile itself.
        val safe = if (state.map.isWalkable(dest)) dest else target
        return PlayerIntent.Move(playerId, candidate.id, safe)
    }

    private fun godPowerIntent(
        state: MatchState,
        playerId: PlayerId,
        team: TeamId,
        difficulty: BotDifficulty,
    ): PlayerIntent.GodPower? {
        val player = state.players.getValue(playerId)
        // Find the largest cluster of enemy units within blast-range of any single enemy.
        val enemies = state.livingUnits().filter { it.team != team }
        if (enemies.isEmpty()) return null
        var bestCenter: Vec2i? = null
        var bestScore = 0
        for (anchor in enemies) {
            // Each anchor counts itself, so any score is at least 1. The strict comparison below
            // keeps the first anchor on ties.
            val score = enemies.count { it.pos.chebyshev(anchor.pos) <= GodPowerTier.BLAST.radius }
            if (score > bestScore) {
                bestScore = score
                bestCenter = anchor.pos
            }
        }
        val center = bestCenter ?: return null
        // Cluster threshold by difficulty; MEDIUM may instead fire on a weakened enemy nexus.
        val threshold = when (difficulty) {
            BotDifficulty.EASY -> 99
            BotDifficulty.MEDIUM -> 2
            BotDifficulty.HARD -> 1
        }
        // Because bestScore is always at least 1, HARD never falls below its threshold. This
        // branch can therefore only run for MEDIUM.
        if (bestScore < threshold && difficulty == BotDifficulty.MEDIUM) {
            // Medium-only opportunistic shot: the enemy nexus is low and has units near it.
            val enemyNexus = state.nexuses.getValue(team.opponent())
            if (enemyNexus.hp <= 120 && enemies.any { it.pos.chebyshev(enemyNexus.pos) <= 3 }) {
                val tier = when {
                    // The strongest tier the charge allows is picked.
                    player.godPowerCharge >= GodPowerTier.NOVA.killsRequired -> GodPowerTier.NOVA
                    player.godPowerCharge >= GodPowerTier.BLAST.killsRequired -> GodPowerTier.BLAST
                    else -> return null
                }
                return PlayerIntent.GodPower(playerId, enemyNexus.pos, tier)
            }
            return null
        }
        val tier = when (difficulty) {
            BotDifficulty.HARD -> when {
                bestScore >= 3 && player.godPowerCharge >= GodPowerTier.NOVA.killsRequired -> GodPowerTier.NOVA
                bestScore >= 1 && player.godPowerCharge >= GodPowerTier.BLAST.killsRequired -> GodPowerTier.BLAST
                player.godPowerCharge >= GodPowerTier.SPARK.killsRequired -> GodPowerTier.SPARK
                else -> return null
            }
            else -> when {
                bestScore >= 4 && player.godPowerCharge >= GodPowerTier.NOVA.killsRequired -> GodPowerTier.NOVA
                bestScore >= 2 && player.godPowerCharge >= GodPowerTier.BLAST.killsRequired -> GodPowerTier.BLAST
                player.godPowerCharge >= GodPowerTier.SPARK.killsRequired -> GodPowerTier.SPARK
                else -> return null
            }
        }
        return PlayerIntent.GodPower(playerId, center, tier)
    }

    /** Return the lane row the bot's team is losing most. Ties go to the first lane. */
    fun mostPressuredLane(state: MatchState, team: TeamId): Int {
        // Bands of ±2 around rows 2, 6 and 10 overlap at rows 4 and 8. A unit on those rows counts
        // toward both neighbouring lanes.
        val lanes = listOf(2, 6, 10)
        val enemy = team.opponent()
        return lanes.maxBy { laneY ->
            val enemyHere = state.livingUnits().count {
                it.team == enemy && abs(it.pos.y - laneY) <= 2
            }
            val mineHere = state.livingUnits().count {
                it.team == team && abs(it.pos.y - laneY) <= 2
            }
            // Enemies weigh double. For example, 3 enemies and 2 own units in a lane score 4.
            enemyHere * 2 - mineHere
        }
    }

    /** Pick a summon type to counter the most common enemy unit in the chosen lane. */
    fun counterPick(state: MatchState, team: TeamId, laneY: Int): UnitType {
        val enemies = state.livingUnits().filter {
            // This uses a ±3 band, which is wider than the ±2 band used by mostPressuredLane.
            it.team == team.opponent() && abs(it.pos.y - laneY) <= 3
        }
        val byType = enemies.groupBy { it.type }
        val tankCount = byType[UnitType.TANK]?.size ?: 0
        val rangedCount = byType[UnitType.RANGED]?.size ?: 0
        val meleeCount = byType[UnitType.MELEE]?.size ?: 0
        return when {
            // Tanks win ties against the other types and need at least one present. A lane with no
            // enemies falls through to MELEE.
            tankCount >= rangedCount && tankCount >= meleeCount && tankCount > 0 -> UnitType.RANGED
            rangedCount > meleeCount -> UnitType.MELEE
            meleeCount > 0 -> UnitType.TANK
            else -> UnitType.MELEE
        }
    }
}
