/*
 * Immutable god power effect record: point, radius, tier and creation time.
 */
package com.selleza.app.battle

import com.selleza.core.model.GodPowerTier

internal data class GodPowerFx(val x: Float, val y: Float, val radius: Int, val bornAtMs: Long, val tier: GodPowerTier)
