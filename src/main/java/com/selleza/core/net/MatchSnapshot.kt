/*
 * Holds one tick's complete match state as serializable data: map size and tiles, unit, player and
 * nexus snapshots, an optional winner, and match counters.
 */
package com.selleza.core.net

import com.selleza.core.model.TeamId
import kotlinx.serialization.Serializable

/**
 * When decoding, any missing winner or counter field takes its default, null or zero.
 */
@Serializable
data class MatchSnapshot(
    val tick: Int,
    val mapWidth: Int,
    val mapHeight: Int,
    val tiles: List<String>,
    val units: List<UnitSnapshot>,
    val players: List<PlayerSnapshot>,
    val nexuses: List<NexusSnapshot>,
    val winner: TeamId? = null,
    val kills: Int = 0,
    val blueKills: Int = 0,
    val redKills: Int = 0,
    val godPowersUsed: Int = 0,
    val hitsLanded: Int = 0
)
