/*
 * Integer grid coordinate with vector addition and two distance measures between tiles.
 */
package com.selleza.core.model

import kotlinx.serialization.Serializable
import kotlin.math.abs
import kotlin.math.max

/** Integer 2D coordinate. */
@Serializable
data class Vec2i(val x: Int, val y: Int) {
    operator fun plus(other: Vec2i): Vec2i = Vec2i(x + other.x, y + other.y)
    fun manhattan(other: Vec2i): Int = abs(x - other.x) + abs(y - other.y)
    /**
     * Diagonal steps count as one, so (0,0) to (3,2) gives 3 here, versus 5 from manhattan.
     */
    fun chebyshev(other: Vec2i): Int = max(abs(x - other.x), abs(y - other.y))
}
