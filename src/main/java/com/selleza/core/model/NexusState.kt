/*
 * Serializable state of one team's nexus: its position and hit points.
 */
package com.selleza.core.model

import kotlinx.serialization.Serializable

@Serializable
data class NexusState(
    val team: TeamId,
    val pos: Vec2i,
    val hp: Int = NEXUS_MAX_HP,
) {
    /**
     * Zero or negative hp counts as destroyed.
     */
    val alive: Boolean get() = hp > 0
}
