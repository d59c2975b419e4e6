package com.selleza.core.net

import com.selleza.core.model.PlayerId
import kotlinx.serialization.Serializable

/** Minimal player snapshot for sync. */
@Serializable
data class PlayerSnapshot(
    val id: PlayerId,
    val energy: Int,
    val godPowerCd: Int,
    val godPowerCharge: Int = 0,
    val selectedUnitId: Int? = null,
    val isBot: Boolean = false,
)
