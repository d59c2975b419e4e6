/*
 * Immutable value pairing a Long id with integer x and y coordinates.
 */
package com.selleza.app.battle

data class MoveOrderFx(val id: Long, val x: Int, val y: Int)
