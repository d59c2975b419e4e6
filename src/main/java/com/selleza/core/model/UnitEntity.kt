/*
 * Holds one unit's full state as an immutable value that kotlinx.serialization can encode and
 * decode.
 */
package com.selleza.core.model

import kotlinx.serialization.Serializable

/**
 * When decoding, missing optional fields take their defaults, so such a unit has no target, path,
 * cooldowns, stun or orders and is not player controlled.
 */
@Serializable
data class UnitEntity(
    val id: Int,
    val team: TeamId,
    val type: UnitType,
    val pos: Vec2i,
    val hp: Int,
    val targetId: Int? = null,
    val path: List<Vec2i> = emptyList(),
    val moveCd: Int = 0,
    val attackCd: Int = 0,
    val stunTicks: Int = 0,
    val orderedMove: Vec2i? = null,
    val orderedAttackId: Int? = null,
    val playerControlled: Boolean = false
)
