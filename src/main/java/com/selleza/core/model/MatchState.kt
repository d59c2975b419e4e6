/*
 * Serializable match snapshot with tick-based tuning constants; its defaults start a match at tick
 * 0 with the full wave interval.
 */
package com.selleza.core.model

import kotlinx.serialization.Serializable

const val TICK_HZ = 10
const val ENERGY_PER_TICK = 1
const val ENERGY_MAX = 100
const val NEUTRAL_SPAWN_INTERVAL = 35
const val WAVE_INTERVAL_TICKS = 90
const val NEXUS_MAX_HP = 500

@Serializable
data class MatchState(
    val tick: Int = 0,
    val map: TileMap,
    val units: List<UnitEntity> = emptyList(),
    val players: Map<PlayerId, PlayerState>,
    val nexuses: Map<TeamId, NexusState>,
    val nextUnitId: Int = 1,
    val waveTimer: Int = WAVE_INTERVAL_TICKS,
    val neutralTimer: Int = 1,
    val winner: TeamId? = null,
    val telemetry: Telemetry = Telemetry(),
    val manualControl: Boolean = false,
    val botDifficulty: BotDifficulty = BotDifficulty.MEDIUM
) {
    /**
     * Linear scan: returns null if no unit has this id, or the first match if ids repeat.
     */
    fun unitById(id: Int): UnitEntity? = units.firstOrNull { it.id == id }

    /**
     * Units with 0 or negative hp stay in units but are left out here.
     */
    fun livingUnits(): List<UnitEntity> = units.filter { it.hp > 0 }
}
