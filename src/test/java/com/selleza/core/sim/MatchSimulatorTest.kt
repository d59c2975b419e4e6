/*
 * Checks MatchSimulator.tick one step at a time, starting from MatchFactory states. match()
 * defaults to manual control, which the tests here use to keep waves and neutrals from spawning.
 * Helpers swap in the test's units, set one player's energy and god-power charge, and read
 * positions and energy back. Intents go in as a list whose order decides who acts first.
 * Positions, hp, charge, telemetry and winner are checked on the returned state.
 */
package com.selleza.core.sim

import com.selleza.core.model.GodPowerTier
import com.selleza.core.model.MatchState
import com.selleza.core.model.PlayerId
import com.selleza.core.model.TeamId
import com.selleza.core.model.UnitEntity
import com.selleza.core.model.UnitType
import com.selleza.core.model.Vec2i
import com.selleza.core.net.PlayerIntent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class MatchSimulatorTest {
    // Manual control keeps waves and neutrals out unless a test asks for them.
    private fun match(manual: Boolean = true) =
        MatchFactory.create(false, true, player1ManualControl = manual)

    /**
     * hp defaults to the type's maximum; the snapshot test passes 0 to make a dead unit.
     */
    private fun unit(id: Int, team: TeamId, type: UnitType, x: Int, y: Int, hp: Int = type.maxHp) =
        UnitEntity(id, team, type, Vec2i(x, y), hp)

    /**
     * Replaces one player's energy and charge, leaving the other player as it was; charge defaults
     * to 0.
     */
    private fun MatchState.withEnergy(p: PlayerId, energy: Int, charge: Int = 0) =
        copy(players = players + (p to players.getValue(p).copy(energy = energy, godPowerCharge = charge)))

    /**
     * nextUnitId is set above the ids the tests use, so spawned units cannot collide with them.
     */
    private fun MatchState.with(vararg us: UnitEntity) = copy(units = us.toList(), nextUnitId = 100)

    /**
     * Throws if the unit is gone, which fails the test.
     */
    private fun MatchState.pos(id: Int) = unitById(id)!!.pos

    private fun MatchState.energy(p: PlayerId = PlayerId.P1) = players.getValue(p).energy

    @Test
    fun energyRegeneratesOnePerTickUpToHundred() {
        // Energy regenerates by one per tick, capped at 100: 50 gives 51, 99 gives 100, and 100
        // stays 100.
        val after = { e: Int -> MatchSimulator.tick(match().withEnergy(PlayerId.P1, e), emptyList()).energy() }
        assertEquals(51, after(50))
        assertEquals(100, after(99))
        assertEquals(100, after(100))
    }

    @Test
    fun summonIsRefusedBelowCostAtTypeCapAndAtArmyCap() {
        val melee = PlayerIntent.Summon(PlayerId.P1, UnitType.MELEE, 7)
        // One energy short: the summon is refused, and one tick of regeneration brings energy up
        // to exactly the cost.
        val poor = MatchSimulator.tick(match().withEnergy(PlayerId.P1, UnitType.MELEE.energyCost - 1), listOf(melee))
        assertTrue(poor.units.isEmpty())
        assertEquals(UnitType.MELEE.energyCost, poor.energy())

        val rich = match().withEnergy(PlayerId.P1, 100)
        // A hero already on the field means a second hero summon is refused.
        val hero = rich.with(unit(1, TeamId.BLUE, UnitType.HERO, 10, 2))
        val noHero = MatchSimulator.tick(hero, listOf(PlayerIntent.Summon(PlayerId.P1, UnitType.HERO, 7)))
        assertEquals(1, noHero.units.size)

        // 14 tanks fill the army although no melee is fielded.
        val full = rich.with(*Array(14) { unit(it + 1, TeamId.BLUE, UnitType.TANK, 5 + it, 12) })
        assertEquals(14, MatchSimulator.tick(full, listOf(melee)).units.size)
    }

    @Test
    fun summonSpendsCostAtSpawnNearestLaneElseFirstFreeSpawn() {
        // Both players have full energy, so neither summon is refused for cost.
        val s = match().withEnergy(PlayerId.P1, 100).withEnergy(PlayerId.P2, 100)
        val intent = PlayerIntent.Summon(PlayerId.P1, UnitType.MELEE, 8)
        val next = MatchSimulator.tick(
            s,
            listOf(intent, intent, PlayerIntent.Summon(PlayerId.P2, UnitType.RANGED, 4)),
        )
        // P1's first melee for lane 8 lands at (3, 8); the second finds it taken and goes to (3,
        // 6). P2's ranged appears on red's side at (19, 6).
        assertEquals(listOf(Vec2i(3, 8), Vec2i(3, 6), Vec2i(19, 6)), next.units.map { it.pos })
        assertEquals(listOf(TeamId.BLUE, TeamId.BLUE, TeamId.RED), next.units.map { it.team })
        // Two melee costs are spent, then one energy is regenerated in the same tick.
        assertEquals(100 - 2 * UnitType.MELEE.energyCost + 1, next.energy())
        assertEquals(100 - UnitType.RANGED.energyCost + 1, next.energy(PlayerId.P2))
    }

    @Test
    fun moveOntoWallIsRefused() {
        val s = match().with(unit(1, TeamId.BLUE, UnitType.RANGED, 5, 5))
        // (0, 5) is the border wall: nothing moves and no order is stored.
        val wall = MatchSimulator.tick(s, listOf(PlayerIntent.Move(PlayerId.P1, 1, Vec2i(0, 5))))
        assertEquals(Vec2i(5, 5), wall.pos(1))
        assertNull(wall.unitById(1)!!.orderedMove)
        val floor = MatchSimulator.tick(s, listOf(PlayerIntent.Move(PlayerId.P1, 1, Vec2i(9, 5))))
        // On floor the unit takes its first step, from column 5 to 6, in the same tick as the
        // order.
        assertEquals(Vec2i(6, 5), floor.pos(1))
        assertEquals(Vec2i(9, 5), floor.unitById(1)!!.orderedMove)
    }

    @Test
    fun heroAttackWithinLeapRangeLandsNextToTarget() {
        // The hero at (5, 7) is ordered onto the tank at (11, 7), six tiles off, and ends beside
        // it at (10, 7).
        val s = match().with(unit(1, TeamId.BLUE, UnitType.HERO, 5, 7), unit(2, TeamId.RED, UnitType.TANK, 11, 7))
        val next = MatchSimulator.tick(s, listOf(PlayerIntent.Attack(PlayerId.P1, 1, 2)))
        assertEquals(Vec2i(10, 7), next.pos(1))
        assertEquals(2, next.unitById(1)!!.orderedAttackId)
        // Landed in range, the hero strikes on the same tick.
        assertEquals(UnitType.TANK.maxHp - UnitType.HERO.damage, next.unitById(2)!!.hp)
    }

    @Test
    fun godPowerIsRefusedBelowKillsRequired() {
        val tier = GodPowerTier.BLAST
        // Charge is one short of the tier's kill requirement.
        val s = match().withEnergy(PlayerId.P1, 50, charge = tier.killsRequired - 1)
            .with(unit(1, TeamId.RED, UnitType.MELEE, 12, 7))
        val next = MatchSimulator.tick(s, listOf(PlayerIntent.GodPower(PlayerId.P1, Vec2i(12, 7), tier)))
        // The target keeps full hp, charge is not spent and no cast is counted.
        assertEquals(UnitType.MELEE.maxHp, next.unitById(1)!!.hp)
        assertEquals(tier.killsRequired - 1, next.players.getValue(PlayerId.P1).godPowerCharge)
        assertEquals(0, next.telemetry.godPowersUsed)
    }

    @Test
    fun godPowerHitsEnemiesAndNexusInRadiusSpendsChargeAndCreditsKills() {
        val tier = GodPowerTier.BLAST // radius 3, damage 55
        val s = match().withEnergy(PlayerId.P1, 50, charge = tier.killsRequired + 1).with(
            unit(1, TeamId.RED, UnitType.MELEE, 16, 7), // 2 away: hit and stunned
            unit(2, TeamId.RED, UnitType.RANGED, 15, 4), // 3 away diagonally (Chebyshev): killed
            unit(3, TeamId.RED, UnitType.TANK, 14, 7), // 4 away: untouched
            unit(4, TeamId.BLUE, UnitType.MELEE, 19, 9), // own unit: untouched
        )
        // Cast centred at (18, 7); red's nexus is in the blast radius and blue's is not.
        val next = MatchSimulator.tick(s, listOf(PlayerIntent.GodPower(PlayerId.P1, Vec2i(18, 7), tier)))
        assertEquals(UnitType.MELEE.maxHp - tier.damage, next.unitById(1)!!.hp)
        assertEquals(tier.stunTicks - 1, next.unitById(1)!!.stunTicks) // one tick already spent
        assertNull(next.unitById(2))
        assertEquals(UnitType.TANK.maxHp, next.unitById(3)!!.hp)
        assertEquals(UnitType.MELEE.maxHp, next.unitById(4)!!.hp)
        assertEquals(500 - tier.damage, next.nexuses.getValue(TeamId.RED).hp)
        assertEquals(500, next.nexuses.getValue(TeamId.BLUE).hp)
        // Charge 5 - 4 spent + 1 kill.
        assertEquals(2, next.players.getValue(PlayerId.P1).godPowerCharge)
        // The ranged unit's death is credited to blue as a kill.
        assertEquals(1, next.telemetry.blueKills)
        assertEquals(1, next.telemetry.unitsDied)
        assertEquals(1, next.telemetry.godPowersUsed)
    }

    @Test
    fun godPowerCastsAgainOnlyAfterItsCooldown() {
        val tier = GodPowerTier.SPARK
        val cast = listOf(PlayerIntent.GodPower(PlayerId.P1, Vec2i(12, 7), tier))
        // Charge covers two casts, so only the cooldown can refuse the cast on the next tick.
        var s = MatchSimulator.tick(match().withEnergy(PlayerId.P1, 50, charge = 2 * tier.killsRequired), cast)
        s = MatchSimulator.tick(s, cast)
        assertEquals(1, s.telemetry.godPowersUsed)
        assertEquals(tier.killsRequired, s.players.getValue(PlayerId.P1).godPowerCharge)
        // The first cast is tick 1 and the refused retry tick 2; after cooldownTicks - 2 empty
        // ticks, the next cast comes exactly cooldownTicks ticks after the first and succeeds.
        repeat(tier.cooldownTicks - 2) { s = MatchSimulator.tick(s, emptyList()) }
        assertEquals(2, MatchSimulator.tick(s, cast).telemetry.godPowersUsed)
    }

    @Test
    fun unitsNeverStepOntoOneTile() {
        // Both are ordered onto the free (8, 6) on the same tick: the first takes it, the second waits.
        val s = match().with(unit(1, TeamId.BLUE, UnitType.MELEE, 8, 5), unit(2, TeamId.BLUE, UnitType.MELEE, 8, 7))
        val next = MatchSimulator.tick(
            s,
            listOf(PlayerIntent.Move(PlayerId.P1, 1, Vec2i(8, 6)), PlayerIntent.Move(PlayerId.P1, 2, Vec2i(8, 6))),
        )
        // Unit 1's intent comes first in the list, so it gets the tile.
        assertEquals(Vec2i(8, 6), next.pos(1))
        assertEquals(Vec2i(8, 7), next.pos(2))
    }

    @Test
    fun neutralsNeverShareACampTile() {
        // Stunned neutrals hold every camp tile (x 9..13, y 5..9) but (11, 7): one neutral spawns there.
        val camp = (9..13).flatMap { x -> (5..9).map { y -> Vec2i(x, y) } } - Vec2i(11, 7)
        val held = camp.mapIndexed { i, p -> unit(i + 1, TeamId.NEUTRAL, UnitType.TANK, p.x, p.y).copy(stunTicks = 9) }
        // neutralTimer 1 makes a neutral spawn due this tick, and match(false) lets it happen.
        val next = MatchSimulator.tick(match(false).with(*held.toTypedArray()).copy(neutralTimer = 1), emptyList())
        assertEquals(camp.size + 1, next.units.count { it.team == TeamId.NEUTRAL })
    }

    @Test
    fun wavesAndNeutralsSpawnOnlyWithoutManualControl() {
        // Both timers at 1 make a wave and a neutral spawn due on the first tick.
        val due = { manual: Boolean -> match(manual).copy(waveTimer = 1, neutralTimer = 1) }
        val auto = MatchSimulator.tick(due(false), emptyList())
        // A wave brings 3 melee per side; the neutral count may be anywhere from 2 to 4.
        assertEquals(3, auto.units.count { it.team == TeamId.BLUE && it.type == UnitType.MELEE })
        assertEquals(3, auto.units.count { it.team == TeamId.RED && it.type == UnitType.MELEE })
        assertTrue(auto.units.count { it.team == TeamId.NEUTRAL } in 2..4)
        assertTrue(MatchSimulator.tick(due(true), emptyList()).units.isEmpty())
    }

    @Test
    fun fallenNexusDecidesWinnerAndFinishedMatchStaysAsItIs() {
        val s = match().with(unit(1, TeamId.BLUE, UnitType.MELEE, 19, 7))
        // Red's nexus is at 5 hp with a blue melee beside it; one hit ends at 0 and decides the
        // winner.
        val won = MatchSimulator.tick(
            s.copy(nexuses = s.nexuses + (TeamId.RED to s.nexuses.getValue(TeamId.RED).copy(hp = 5))),
            emptyList(),
        )
        assertEquals(0, won.nexuses.getValue(TeamId.RED).hp)
        assertEquals(TeamId.BLUE, won.winner)
        // Ticking a finished match returns the very same object and ignores the move.
        assertSame(won, MatchSimulator.tick(won, listOf(PlayerIntent.Move(PlayerId.P1, 1, Vec2i(10, 7)))))

        // Blue's nexus already at 0 before the tick makes red the winner.
        val lost = s.copy(nexuses = s.nexuses + (TeamId.BLUE to s.nexuses.getValue(TeamId.BLUE).copy(hp = 0)))
        assertEquals(TeamId.RED, MatchSimulator.tick(lost, emptyList()).winner)
    }

    @Test
    fun snapshotListsLivingUnitsOnly() {
        // Unit 2 is built with 0 hp, so only unit 1 should be listed.
        val s = match().with(unit(1, TeamId.BLUE, UnitType.MELEE, 5, 5), unit(2, TeamId.RED, UnitType.TANK, 9, 9, 0))
        assertEquals(listOf(1), MatchSimulator.toSnapshot(s).units.map { it.id })
    }
}
