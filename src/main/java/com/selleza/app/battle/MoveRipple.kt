package com.selleza.app.battle

/**
 * Internal, so GameCanvas can create and read it.
 */
internal data class MoveRipple(
    val x: Float,
    val y: Float,
    val bornAtMs: Long,
)
