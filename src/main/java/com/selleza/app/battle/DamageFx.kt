/*
 * Immutable damage effect record: point, amount, critical flag and creation time.
 */
package com.selleza.app.battle

internal data class DamageFx(
    val x: Float,
    val y: Float,
    val amount: Int,
    val bornAtMs: Long,
    val critical: Boolean,
)
