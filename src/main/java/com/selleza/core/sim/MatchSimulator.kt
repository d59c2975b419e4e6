/*
 * Advances a match one tick at a time as a pure step. tick takes a MatchState and that tick's
 * player intents and returns a new state. It passes the state through intent handling, energy
 * regeneration, cooldown countdown, wave and neutral spawning, unit AI with combat and movement,
 * and the winner check, in that fixed order. Each stage reads the state the previous stage
 * returned, so an intent applied this tick sees energy and cooldowns from before this tick's
 * regeneration and countdown. Kills feed both the telemetry counters and the killing player's
 * god-power charge. toSnapshot flattens a state into the net snapshot types for clients.
 */
package com.selleza.core.sim

import com.selleza.core.ai.unit.Pathfinding
import com.selleza.core.ai.unit.UnitAi
import com.selleza.core.model.ENERGY_MAX
import com.selleza.core.model.ENERGY_PER_TICK
import com.selleza.core.model.MatchState
import com.selleza.core.model.NEUTRAL_SPAWN_INTERVAL
import com.selleza.core.model.PlayerId
import com.selleza.core.model.TEAM_ARMY_CAP
import com.selleza.core.model.TeamId
import com.selleza.core.model.Telemetry
import com.selleza.core.model.TileKind
import com.selleza.core.model.UnitEntity
import com.selleza.core.model.UnitType
import com.selleza.core.model.Vec2i
import com.selleza.core.model.WAVE_INTERVAL_TICKS
import com.selleza.core.model.isPlayerTeam
import com.selleza.core.model.opponent
import com.selleza.core.model.team
import com.selleza.core.model.toPlayer
import com.selleza.core.net.MatchSnapshot
import com.selleza.core.net.NexusSnapshot
import com.selleza.core.net.PlayerIntent
import com.selleza.core.net.PlayerSnapshot
import com.selleza.core.net.UnitSnapshot
import kotlin.math.abs
import kotlin.random.Random

/**
 * Match loop: advances an immutable [MatchState] one tick at a time.
 */
object MatchSimulator {

    /** Advances the match by one tick. */
    fun tick(state: MatchState, intents: List<PlayerIntent>): MatchState {
        // Once a winner is set the match is frozen: the same state comes back, and neither tick
        // nor telemetry.ticks advances.
        if (state.winner != null) return state

        // Order matters: cooldowns are decremented after intents. A god power cast this tick
        // therefore shows cooldownTicks - 1 when the tick returns. A unit with moveCooldownTicks 3
        // that steps on tick T next steps on tick T+3, once three decrements bring moveCd back to
        // 0.
        var s = state
        s = applyIntents(s, intents)
        s = regenerateEnergy(s)
        s = tickCooldowns(s)
        // Spawning runs before unit AI, so units created here already take part in this tick's
        // target acquisition.
        s = spawnWaves(s)
        s = spawnNeutrals(s)
        s = runUnitAiAndCombat(s)
        s = checkWinner(s)
        // The tick counter advances only here, after the winner check, so the returned state's
        // tick is one past the tick that was simulated.
        return s.copy(
            tick = s.tick + 1,
            telemetry = s.telemetry.copy(ticks = s.telemetry.ticks + 1),
        )
    }

    /** Snapshot of the match state for clients. */
    fun toSnapshot(state: MatchState): MatchSnapshot = MatchSnapshot(
        tick = state.tick,
        mapWidth = state.map.width,
        mapHeight = state.map.height,
        tiles = state.map.tiles.map { it.name },
        units = state.livingUnits().map { u ->
            UnitSnapshot(
                id = u.id,
                team = u.team,
                type = u.type,
                x = u.pos.x,
                y = u.pos.y,
                hp = u.hp,
                maxHp = u.type.maxHp,
                stunTicks = u.stunTicks,
            )
        },
        players = PlayerId.entries.map { id ->
            val p = state.players.getValue(id)
            // Players are listed in PlayerId.entries order; getValue throws if the state lacks an
            // entry for any id.
            PlayerSnapshot(
                id = p.id,
                energy = p.energy,
                godPowerCd = p.godPowerCd,
                godPowerCharge = p.godPowerCharge,
                selectedUnitId = p.selectedUnitId,
                isBot = p.isBot,
            )
        },
        nexuses = listOf(TeamId.BLUE, TeamId.RED).map { team ->
            val n = state.nexuses.getValue(team)
            // Only the BLUE and RED nexuses are sent, always in that order, and getValue throws if
            // either is missing.
            NexusSnapshot(n.team, n.pos.x, n.pos.y, n.hp)
        },
        winner = state.winner,
        kills = state.telemetry.unitsDied,
        blueKills = state.telemetry.blueKills,
        redKills = state.telemetry.redKills,
        godPowersUsed = state.telemetry.godPowersUsed,
        hitsLanded = state.telemetry.hitsLanded,
    )

    /**
     * Intents are folded in list order, each seeing the result of the ones before. Two Summon
     * intents from one player both pay from the same energy, so the second fails if the first left
     * too little.
     */
    private fun applyIntents(state: MatchState, intents: List<PlayerIntent>): MatchState {
        var s = state
        for (intent in intents) {
            s = when (intent) {
                is PlayerIntent.Select -> applySelect(s, intent)
                is PlayerIntent.Move -> applyMove(s, intent)
                is PlayerIntent.Attack -> applyAttack(s, intent)
                is PlayerIntent.Summon -> applySummon(s, intent)
                is PlayerIntent.GodPower -> applyGodPower(s, intent)
            }
        }
        return s
    }

    /**
     * Selecting checks only that the unit exists and is on the player's team. It flags the unit as
     * player-controlled and records it as selected, without clearing the flag on any previously
     * selected unit.
     */
    private fun applySelect(state: MatchState, intent: PlayerIntent.Select): MatchState {
        val unit = state.unitById(intent.unitId) ?: return state
        if (unit.team != intent.playerId.team()) return state
        val updated = unit.copy(playerControlled = true)
        val player = state.players.getValue(intent.playerId).copy(selectedUnitId = intent.unitId)
        return state.copy(
            units = state.units.map { if (it.id == unit.id) updated else it },
            players = state.players + (intent.playerId to player),
        )
    }

    /**
     * A move order is dropped for an unknown or foreign unit, an out-of-bounds destination or a
     * wall tile. Each rejection returns the state unchanged, so the player's selection stays as it
     * was.
     */
    private fun applyMove(state: MatchState, intent: PlayerIntent.Move): MatchState {
        val unit = state.unitById(intent.unitId) ?: return state
        if (unit.team != intent.playerId.team()) return state
        if (!state.map.inBounds(intent.destination)) return state
        // Cannot order units onto walls.
        if (!state.map.isWalkable(intent.destination) &&
            state.map.kindAt(intent.destination) == TileKind.WALL
        ) return state

        // The path is planned against terrain only, with an empty blocked set; other units are
        // dealt with in the movement step, which makes a unit wait while its next tile is
        // occupied.
        val path = Pathfinding.findPath(state.map, unit.pos, intent.destination, emptySet())
        // Clearing targetId and orderedAttackId turns any attack order into a move, and moveCd 0
        // removes any remaining delay from an earlier step.
        val updated = unit.copy(
            targetId = null,
            path = path,
            moveCd = 0,
            orderedMove = intent.destination,
            orderedAttackId = null,
            playerControlled = true,
        )
        val player = state.players.getValue(intent.playerId).copy(selectedUnitId = intent.unitId)
        return state.copy(
            units = state.units.map { if (it.id == unit.id) updated else it },
            players = state.players + (intent.playerId to player),
        )
    }

    /**
     * An attack order needs both units to exist, the attacker to be on the player's team and the
     * target on any other team, neutrals included.
     */
    private fun applyAttack(state: MatchState, intent: PlayerIntent.Attack): MatchState {
        val unit = state.unitById(intent.unitId) ?: return state
        val target = state.unitById(intent.targetUnitId) ?: return state
        if (unit.team != intent.playerId.team()) return state
        if (target.team == unit.team) return state

        // Hero leap: instant reposition next to a target that is in leap range but not in attack range.
        if (unit.type == UnitType.HERO &&
            unit.pos.chebyshev(target.pos) > unit.type.attackRange &&
            unit.pos.chebyshev(target.pos) <= unit.type.leapRange
        ) {
            // Leap candidates are the eight tiles surrounding the target.
            val dirs = listOf(
                Vec2i(1, 0), Vec2i(-1, 0), Vec2i(0, 1), Vec2i(0, -1),
                Vec2i(1, 1), Vec2i(1, -1), Vec2i(-1, 1), Vec2i(-1, -1),
            )
            // The walkable neighbour closest to the hero by Manhattan distance wins, with ties
            // going to the earlier direction in the list. If none is walkable, the hero lands on
            // the target's own tile. Example: hero at (2,2), target at (5,3), Chebyshev distance
            // 3, beyond attackRange and within leapRange. (4,2) scores 2 and beats (4,3) and (5,2)
            // at 3, so the hero lands at (4,2).
            val landing = dirs.map { target.pos + it }
                .filter { state.map.isWalkable(it) }
                .minByOrNull { it.manhattan(unit.pos) }
                ?: target.pos
            // The leap drops the path and ordered move and zeroes moveCd, so no earlier move order
            // pulls the hero away from the landing tile.
            val leaped = unit.copy(
                pos = landing,
                targetId = target.id,
                path = emptyList(),
                moveCd = 0,
                orderedMove = null,
                orderedAttackId = target.id,
                playerControlled = true,
            )
            val player = state.players.getValue(intent.playerId).copy(selectedUnitId = intent.unitId)
            return state.copy(
                units = state.units.map { if (it.id == unit.id) leaped else it },
                players = state.players + (intent.playerId to player),
            )
        }

        // Without a leap only the target and order fields change; the existing path and moveCd are
        // kept as they were.
        val updated = unit.copy(
            targetId = target.id,
            orderedMove = null,
            orderedAttackId = target.id,
            playerControlled = true,
        )
        val player = state.players.getValue(intent.playerId).copy(selectedUnitId = intent.unitId)
        return state.copy(
            units = state.units.map { if (it.id == unit.id) updated else it },
            players = state.players + (intent.playerId to player),
        )
    }

    /**
     * Checks run in the order energy, per-type cap, team army cap, spawn tile. Energy is deducted
     * only after all of them pass, so a rejected summon costs nothing.
     */
    private fun applySummon(state: MatchState, intent: PlayerIntent.Summon): MatchState {
        val player = state.players.getValue(intent.playerId)
        val cost = intent.unitType.energyCost
        if (player.energy < cost) return state
        val team = intent.playerId.team()
        val typeCount = state.livingUnits().count { it.team == team && it.type == intent.unitType }
        if (typeCount >= intent.unitType.populationCap) return state
        val armyCount = state.livingUnits().count { it.team == team }
        // TEAM_ARMY_CAP caps a team's total living units. The same cap is used for wave spawning.
        if (armyCount >= TEAM_ARMY_CAP) return state

        // laneY steers pickSpawn toward the spawn tile nearest that row; a null result cancels the
        // summon.
        val spawn = pickSpawn(state, team, intent.laneY) ?: return state
        // The summoned unit starts player-controlled and becomes the player's selection.
        // nextUnitId must take the returned id so later spawns get fresh ids.
        val (unit, nextId) = spawnUnit(state, team, intent.unitType, spawn, isPlayerControlled = true)
        val updatedPlayer = player.copy(
            energy = player.energy - cost,
            selectedUnitId = unit.id,
        )
        return state.copy(
            units = state.units + unit,
            players = state.players + (intent.playerId to updatedPlayer),
            nextUnitId = nextId,
            telemetry = state.telemetry.copy(summons = state.telemetry.summons + 1),
        )
    }

    /**
     * The cast is refused, with nothing spent, if the centre is off the map, the charge is below
     * killsRequired or the cooldown is still running.
     */
    private fun applyGodPower(state: MatchState, intent: PlayerIntent.GodPower): MatchState {
        val player = state.players.getValue(intent.playerId)
        if (!state.map.inBounds(intent.center)) return state
        val tier = intent.tier
        if (player.godPowerCharge < tier.killsRequired) return state // not charged
        if (player.godPowerCd > 0) return state // cooling down
        val team = intent.playerId.team()
        var hits = 0
        var kills = 0
        // Every unit with hp above 0 that is not on the caster's team is hit if it lies within
        // tier.radius in Chebyshev distance, a square around the centre; neutrals are included.
        // Damage floors hp at 0, and the stun keeps the longer of the current stun and the tier's.
        val updated = state.units.map { u ->
            if (u.hp <= 0 || u.team == team) return@map u
            if (u.pos.chebyshev(intent.center) <= tier.radius) {
                hits++
                val hp = (u.hp - tier.damage).coerceAtLeast(0)
                if (hp <= 0) kills++
                u.copy(hp = hp, stunTicks = maxOf(u.stunTicks, tier.stunTicks))
            } else {
                u
            }
        }
        var nexuses = state.nexuses
        val enemyTeam = team.opponent()
        val nexus = nexuses.getValue(enemyTeam)
        // Only the opposing team's nexus can be hit, and only when its tile lies inside the same
        // square; the caster's own nexus is never damaged.
        if (nexus.pos.chebyshev(intent.center) <= tier.radius) {
            nexuses = nexuses + (enemyTeam to nexus.copy(hp = (nexus.hp - tier.damage).coerceAtLeast(0)))
        }
        // A successful cast consumes charge; a failed precondition above doesn't.
        val spentCharge = (player.godPowerCharge - tier.killsRequired).coerceAtLeast(0)
        // Example: charge 5 with killsRequired 3 leaves 2; if the blast then kills 2 units,
        // awardKills adds them back for a charge of 4. The cooldown restarts at the tier's full
        // value.
        val players = state.players + (
            intent.playerId to player.copy(
                godPowerCd = tier.cooldownTicks,
                godPowerCharge = spentCharge,
            )
        )
        val next = state.copy(
            units = updated,
            players = players,
            nexuses = nexuses,
            telemetry = state.telemetry.copy(
                godPowersUsed = state.telemetry.godPowersUsed + 1,
                hitsLanded = state.telemetry.hitsLanded + hits,
            ),
        )
        // Hits count every unit struck, while kills count only those brought to 0; the kills are
        // credited to the caster's team and player.
        return if (kills > 0) awardKills(next, team, kills) else next
    }

    /**
     * Energy grows by ENERGY_PER_TICK for every player, bots included, and is clamped at
     * ENERGY_MAX.
     */
    private fun regenerateEnergy(state: MatchState): MatchState {
        val players = state.players.mapValues { (_, p) ->
            p.copy(energy = (p.energy + ENERGY_PER_TICK).coerceAtMost(ENERGY_MAX))
        }
        return state.copy(players = players)
    }

    /**
     * All counters are floored at 0 and drop by one per tick, so a stun of n ticks ends after n
     * calls.
     */
    private fun tickCooldowns(state: MatchState): MatchState {
        val players = state.players.mapValues { (_, p) ->
            p.copy(godPowerCd = (p.godPowerCd - 1).coerceAtLeast(0))
        }
        val units = state.units.map { u ->
            u.copy(
                moveCd = (u.moveCd - 1).coerceAtLeast(0),
                attackCd = (u.attackCd - 1).coerceAtLeast(0),
                stunTicks = (u.stunTicks - 1).coerceAtLeast(0),
            )
        }
        return state.copy(units = units, players = players)
    }

    private fun spawnWaves(state: MatchState): MatchState {
        // Manual control disables autonomous wave spawning entirely (summon is player-driven).
        if (state.manualControl) return state.copy(waveTimer = WAVE_INTERVAL_TICKS)
        // The timer counts down to 1, then a wave fires and the timer resets. With
        // WAVE_INTERVAL_TICKS at 90, that is one wave every 90 ticks. Manual control pins the
        // timer at full, so no wave fires as soon as it is switched off.
        if (state.waveTimer > 1) return state.copy(waveTimer = state.waveTimer - 1)

        // Each team is checked against both the army cap and the melee cap before any lane, and
        // again before each lane, since each spawn raises both counts. A wave adds at most one
        // melee per lane, so three per team.
        var s = state.copy(waveTimer = WAVE_INTERVAL_TICKS)
        for (team in listOf(TeamId.BLUE, TeamId.RED)) {
            val army = s.livingUnits().count { it.team == team }
            if (army >= TEAM_ARMY_CAP) continue
            val meleeCap = UnitType.MELEE.populationCap
            val meleeCount = s.livingUnits().count { it.team == team && it.type == UnitType.MELEE }
            if (meleeCount >= meleeCap) continue

            // Rows 4, 7 and 10 feed pickSpawn, which picks the team spawn tile nearest each row.
            for (laneY in listOf(4, 7, 10)) {
                if (s.livingUnits().count { it.team == team } >= TEAM_ARMY_CAP) break
                if (s.livingUnits().count { it.team == team && it.type == UnitType.MELEE } >= meleeCap) break
                // A lane with no free tile is skipped without stopping the rest of the wave.
                val spawn = pickSpawn(s, team, laneY) ?: continue
                val (unit, nextId) = spawnUnit(s, team, UnitType.MELEE, spawn, isPlayerControlled = false)
                s = s.copy(units = s.units + unit, nextUnitId = nextId)
            }
        }
        return s
    }

    /**
     * Neutral camps use the same timer pattern as waves: manual control pins the timer at
     * NEUTRAL_SPAWN_INTERVAL; otherwise it counts down to 1 and then spawns.
     */
    private fun spawnNeutrals(state: MatchState): MatchState {
        if (state.manualControl) return state.copy(neutralTimer = NEUTRAL_SPAWN_INTERVAL)
        if (state.neutralTimer > 1) return state.copy(neutralTimer = state.neutralTimer - 1)

        var s = state.copy(neutralTimer = NEUTRAL_SPAWN_INTERVAL)
        val floor = s.map.allFloor()
        // Camp tiles are the free floor tiles in x 9..13, y 5..9. They are computed once, and each
        // pick is taken off the list, so no two of this interval's neutrals share a tile.
        val campTiles = floor.filter { it.x in 9..13 && it.y in 5..9 && it !in s.livingUnits().map { u -> u.pos } }
            .toMutableList()

        val count = Random.nextInt(2, 5) // 2–4 per interval
        repeat(count) {
            // If the camp runs out of free tiles, this return ends spawnNeutrals at once, keeping
            // the neutrals placed so far and the timer already reset.
            val pos = campTiles.randomOrNull()?.also { campTiles -= it } ?: return s
            // Each neutral's type is drawn from MELEE, RANGED and TANK alone, so this path never
            // spawns a HERO.
            val type = listOf(UnitType.MELEE, UnitType.RANGED, UnitType.TANK).random()
            val (unit, nextId) = spawnUnit(s, TeamId.NEUTRAL, type, pos, isPlayerControlled = false)
            s = s.copy(units = s.units + unit, nextUnitId = nextId)
        }
        return s
    }

    /**
     * Combat works on local mutable copies built from living units. It runs targeting, attacks,
     * removal of the dead, path refresh, movement and then nexus attacks. The copies are written
     * back in one state.copy at the end.
     */
    private fun runUnitAiAndCombat(state: MatchState): MatchState {
        var units = state.livingUnits().toMutableList()
        val nexuses = state.nexuses.toMutableMap()
        var telemetry = state.telemetry
        var players = state.players.toMutableMap()
        // occupied starts as every living unit's tile and is kept current through the tick. Tiles
        // of dead units are released after attacks, and each step moves a unit's tile from old to
        // new.
        val occupied = units.map { it.pos }.toMutableSet()

        // --- Target acquisition ---
        units = units.map { u ->
            val targetId = UnitAi.acquireTarget(u, state.copy(units = units))
            // Inside this map, units still names the list from before acquisition. Every unit
            // therefore picks its target against the same state, not against picks made earlier in
            // this loop.
            u.copy(targetId = targetId)
        }.toMutableList()

        // unitById holds current hp and cooldowns during resolution, so a target hit by two
        // attackers takes both hits. Example: a target at 10 hp hit for 4 and then 7 ends at 0,
        // not 3.
        val unitById = units.associateBy { it.id }.toMutableMap()

        // --- Ranged / attack resolution (before movement) ---
        for (u in units.toList()) {
            val targetId = u.targetId ?: continue
            val target = unitById[targetId] ?: continue
            // A target already brought to 0 earlier in this loop is skipped, so a kill is never
            // credited twice.
            if (target.hp <= 0) continue
            if (!UnitAi.canAttack(u, target)) continue

            val dmg = u.type.damage
            val newHp = (target.hp - dmg).coerceAtLeast(0)
            unitById[targetId] = target.copy(hp = newHp)
            // The attacker's entry is reread from unitById so any damage it took earlier in this
            // loop survives when its cooldown is set.
            unitById[u.id] = unitById.getValue(u.id).copy(attackCd = u.type.attackCooldownTicks)
            telemetry = telemetry.copy(hitsLanded = telemetry.hitsLanded + 1)

            // A kill raises the killing team's counter (neutral kills add nothing there),
            // unitsDied, and, for BLUE or RED, that player's god-power charge by one.
            if (newHp <= 0) {
                telemetry = creditKills(telemetry, u.team, 1).let {
                    it.copy(unitsDied = it.unitsDied + 1)
                }
                if (u.team.isPlayerTeam()) {
                    val pid = u.team.toPlayer()
                    val p = players.getValue(pid)
                    players[pid] = p.copy(godPowerCharge = p.godPowerCharge + 1)
                }
            }
        }

        // Dead units leave here, before movement, so their tiles are free for units stepping this
        // tick.
        units = unitById.values.filter { it.hp > 0 }.toMutableList()
        occupied.retainAll(units.map { it.pos }.toSet())

        // --- Pathfinding refresh ---
        units = units.map { u ->
            UnitAi.refreshPath(u, state.copy(units = units, nexuses = nexuses), occupied)
        }.toMutableList()

        // --- Movement ---
        val moved = ArrayList<UnitEntity>(units.size)
        for (u in units) {
            // Stunned units, units still on move cooldown and units with no path stay in place
            // unchanged.
            if (u.stunTicks > 0 || u.moveCd > 0 || u.path.isEmpty()) {
                moved += u
                continue
            }
            val next = u.path.first()
            // A tile that another unit holds, or has stepped onto earlier this tick, makes it wait.
            if (next in occupied || !state.map.isWalkable(next) && state.map.kindAt(next) == TileKind.WALL) {
                moved += u
                continue
            }
            // The tile swap happens before the next unit is checked, so two units cannot enter one
            // tile in the same tick. A unit can step into a tile vacated earlier in the loop, but
            // not one vacated later.
            occupied -= u.pos
            occupied += next
            // Reaching the ordered destination clears orderedMove, while an intermediate step
            // keeps it.
            val arrived = u.orderedMove != null && next == u.orderedMove
            val finalOrdered = if (arrived) null else u.orderedMove
            moved += u.copy(
                pos = next,
                path = u.path.drop(1),
                moveCd = u.type.moveCooldownTicks,
                orderedMove = finalOrdered,
            )
            telemetry = telemetry.copy(pathTilesTraversed = telemetry.pathTilesTraversed + 1)
        }

        units = moved
        // --- Nexus attacks when in range ---
        for (u in units.toList()) {
            if (!u.team.isPlayerTeam()) continue
            val enemyTeam = u.team.opponent()
            val nexus = nexuses.getValue(enemyTeam)
            if (!nexus.alive || !UnitAi.canAttackNexus(u, nexus.pos)) continue
            // Only attack the nexus if no unit of another team is within attack range
            val blockingEnemy = units.any { it.team != u.team && u.pos.chebyshev(it.pos) <= u.type.attackRange }
            if (blockingEnemy) continue
            // Several units can hit the same nexus in one tick; each reads the nexus from the map
            // after the previous hit was stored.
            nexuses[enemyTeam] = nexus.copy(hp = UnitAi.damageToNexus(nexus.hp, u.type.damage))
            // The unit is found by id so the cooldown is set on its current entry in units.
            val idx = units.indexOfFirst { it.id == u.id }
            if (idx >= 0) {
                units[idx] = units[idx].copy(attackCd = u.type.attackCooldownTicks)
            }
            telemetry = telemetry.copy(hitsLanded = telemetry.hitsLanded + 1)
        }

        return state.copy(
            units = units,
            players = players,
            nexuses = nexuses,
            telemetry = telemetry,
        )
    }

    /**
     * Gives batch kill credit for god powers. unitsDied and the team counter rise by kills, and
     * when the killer is BLUE or RED the player's charge also rises by kills.
     */
    private fun awardKills(state: MatchState, killerTeam: TeamId, kills: Int): MatchState {
        if (kills <= 0) return state
        val withCredits = creditKills(state.telemetry, killerTeam, kills).copy(
            unitsDied = state.telemetry.unitsDied + kills,
        )
        if (!killerTeam.isPlayerTeam()) {
            return state.copy(telemetry = withCredits)
        }
        val pid = killerTeam.toPlayer()
        val p = state.players.getValue(pid)
        return state.copy(
            players = state.players + (pid to p.copy(godPowerCharge = p.godPowerCharge + kills)),
            telemetry = withCredits,
        )
    }

    /**
     * Neutral kills change no counter here; callers raise unitsDied on their own.
     */
    private fun creditKills(telemetry: Telemetry, killerTeam: TeamId, kills: Int): Telemetry {
        if (kills <= 0) return telemetry
        return when (killerTeam) {
            TeamId.BLUE -> telemetry.copy(blueKills = telemetry.blueKills + kills)
            TeamId.RED -> telemetry.copy(redKills = telemetry.redKills + kills)
            TeamId.NEUTRAL -> telemetry
        }
    }

    /**
     * The winner is recomputed from nexus state on every tick that runs; once it is non-null, tick
     * stops advancing the match.
     */
    private fun checkWinner(state: MatchState): MatchState {
        val blue = state.nexuses.getValue(TeamId.BLUE)
        val red = state.nexuses.getValue(TeamId.RED)
        val winner = when {
            !blue.alive && !red.alive -> TeamId.BLUE
            !red.alive -> TeamId.BLUE
            !blue.alive -> TeamId.RED
            else -> null
        }
        return state.copy(winner = winner)
    }

    /**
     * Returns null for NEUTRAL or when the team has no spawn tiles. With a lane row, the spawn
     * nearest by |y - laneY| is preferred, ties going to the first in allOf order. Example: spawns
     * at y 3, 6 and 9 with laneY 7 prefer y 6.
     */
    private fun pickSpawn(state: MatchState, team: TeamId, laneY: Int?): Vec2i? {
        if (!team.isPlayerTeam()) return null
        val kind = if (team == TeamId.BLUE) TileKind.BLUE_SPAWN
        else TileKind.RED_SPAWN
        val spawns = state.map.allOf(kind)
        val preferred = if (laneY != null) {
            spawns.minByOrNull { abs(it.y - laneY) }
        } else {
            spawns.firstOrNull()
        } ?: return null

        val occupied = state.livingUnits().map { it.pos }.toSet()
        if (preferred !in occupied) return preferred

        // Fallback: first free spawn tile, else a free walkable tile next to the preferred spawn.
        return spawns.firstOrNull { it !in occupied } ?: run {
            // Only the four orthogonal neighbours of the preferred tile are tried; if all are
            // blocked or unwalkable, the result is null.
            listOf(Vec2i(1, 0), Vec2i(-1, 0), Vec2i(0, 1), Vec2i(0, -1))
                .map { preferred + it }
                .firstOrNull { state.map.isWalkable(it) && it !in occupied }
        }
    }

    /**
     * Creates a unit at full hp with the next free id and returns that id plus one. The caller
     * must store the returned value in nextUnitId, or the next spawn reuses the id.
     */
    private fun spawnUnit(
        state: MatchState,
        team: TeamId,
        type: UnitType,
        pos: Vec2i,
        isPlayerControlled: Boolean,
    ): Pair<UnitEntity, Int> {
        val id = state.nextUnitId
        val unit = UnitEntity(
            id = id,
            team = team,
            type = type,
            pos = pos,
            hp = type.maxHp,
            playerControlled = isPlayerControlled,
        )
        return unit to (id + 1)
    }
}
