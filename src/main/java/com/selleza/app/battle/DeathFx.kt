/*
 * Immutable death effect record: point, team, unit type and creation time in milliseconds.
 */
package com.selleza.app.battle

import com.selleza.core.model.TeamId
import com.selleza.core.model.UnitType

internal data class DeathFx(
    val x: Float,
    val y: Float,
    val team: TeamId,
    val type: UnitType,
    val bornAtMs: Long,
)
