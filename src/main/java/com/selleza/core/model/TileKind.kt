/*
 * Serializable tile kinds: plain floor and wall, plus nexus, spawn and gate tiles for each team.
 */
package com.selleza.core.model

import kotlinx.serialization.Serializable

/** Kinds of map tile. */
@Serializable
enum class TileKind {
    FLOOR,
    WALL,
    BLUE_NEXUS,
    RED_NEXUS,
    BLUE_SPAWN,
    RED_SPAWN,
    BLUE_GATE,
    RED_GATE,
}
