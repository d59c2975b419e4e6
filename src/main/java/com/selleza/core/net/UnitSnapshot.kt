/*
 * Immutable snapshot of one unit's id, team, type, position, health and stun ticks, encodable with
 * kotlinx.serialization.
 */
package com.selleza.core.net

import com.selleza.core.model.TeamId
import com.selleza.core.model.UnitType
import kotlinx.serialization.Serializable

/**
 * Because stunTicks has a default, decoding input that lacks it gives zero instead of failing.
 */
@Serializable
data class UnitSnapshot(
    val id: Int,
    val team: TeamId,
    val type: UnitType,
    val x: Int,
    val y: Int,
    val hp: Int,
    val maxHp: Int,
    val stunTicks: Int = 0,
)
