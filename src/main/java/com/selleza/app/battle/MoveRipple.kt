package com.selleza.app.battle

/**
 * This is private, so only code in this file can create or read it.
 */
private data class MoveRipple(
    val x: Float,
    val y: Float,
    val bornAtMs: Long,
)
