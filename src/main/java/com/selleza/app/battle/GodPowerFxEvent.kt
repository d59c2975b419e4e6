package com.selleza.app.battle

import com.selleza.core.model.GodPowerTier

/** Client-side god power. */
data class GodPowerFxEvent(
    val id: Long,
    val x: Int,
    val y: Int,
    val radius: Int = GodPowerTier.BLAST.radius,
    val tier: GodPowerTier = GodPowerTier.BLAST,
)
