/*
 * Serializable per-player state holding energy, god power cooldown and charge, the selected unit
 * and bot control.
 */
package com.selleza.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PlayerState(
    val id: PlayerId,
    val energy: Int = 50,
    val godPowerCd: Int = 0,
    val godPowerCharge: Int = 0,
    val selectedUnitId: Int? = null,
    val isBot: Boolean = false, // this seat is bot-controlled
)
