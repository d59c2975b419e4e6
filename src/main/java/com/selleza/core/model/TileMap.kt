/*
 * Models a rectangular grid of tile kinds stored as one flat row-major list, checked at
 * construction so the list holds exactly width times height entries. Lookups turn (x, y) into a
 * flat index and back. Walkability checks bounds before reading, so off-grid positions count as
 * not walkable. The companion factory builds a fixed arena by filling floor and then overwriting
 * the border, base, spawn and gate cells.
 */
package com.selleza.core.model

import kotlinx.serialization.Serializable

/**
 * Rectangular tile grid.
 */
@Serializable
data class TileMap(
    val width: Int,
    val height: Int,
    val tiles: List<TileKind>, // length == width * height, row-major
) {
    init {
        require(tiles.size == width * height) { "tiles size must equal width*height" }
    }

    /**
     * Does no bounds check, so kindAt guards with inBounds first; for example, with width 23, (3,
     * 2) gives 2*23+3 = 49.
     */
    fun index(x: Int, y: Int): Int = y * width + x
    fun inBounds(pos: Vec2i): Boolean = pos.x in 0 until width && pos.y in 0 until height
    fun kindAt(pos: Vec2i): TileKind {
        require(inBounds(pos))
        return tiles[index(pos.x, pos.y)]
    }
    /**
     * The short-circuit stops kindAt from throwing on off-grid positions.
     */
    fun isWalkable(pos: Vec2i): Boolean = inBounds(pos) && kindAt(pos) != TileKind.WALL

    fun findFirst(kind: TileKind): Vec2i {
        // indexOf returns the first match in row-major order (the top row first, then leftmost),
        // or -1 when the kind is absent.
        val idx = tiles.indexOf(kind)
        require(idx >= 0) { "tile kind $kind not found" }
        // Reverses index: with width 23, 49 becomes (49 % 23, 49 / 23) = (3, 2).
        return Vec2i(idx % width, idx / width)
    }

    fun allOf(kind: TileKind): List<Vec2i> =
        tiles.withIndex().mapNotNull { (i, k) ->
            if (k == kind) Vec2i(i % width, i / width) else null
        }

    /**
     * Every non-wall kind counts, including nexus, spawn and gate tiles.
     */
    fun allFloor(): List<Vec2i> = tiles.withIndex().mapNotNull { (i, k) ->
        if (k != TileKind.WALL) Vec2i(i % width, i / width) else null
    }

    companion object {
        /**
         * Default 23x15 arena: walls on the border, blue base on the left,
         * red base on the right, gates on three lane rows.
         */
        fun defaultArena(): TileMap {
            val w = 23
            val h = 15
            val tiles = MutableList(w * h) { TileKind.FLOOR }

            fun set(x: Int, y: Int, k: TileKind) {
                // Writes outside the grid are silently ignored.
                if (x in 0 until w && y in 0 until h) tiles[y * w + x] = k
            }

            // Border walls
            for (x in 0 until w) {
                set(x, 0, TileKind.WALL)
                set(x, h - 1, TileKind.WALL)
            }
            for (y in 0 until h) {
                set(0, y, TileKind.WALL)
                set(w - 1, y, TileKind.WALL)
            }

            // Blue nexus around x=2, y=7
            set(2, 7, TileKind.BLUE_NEXUS)
            set(3, 6, TileKind.BLUE_SPAWN)
            set(3, 7, TileKind.BLUE_SPAWN)
            set(3, 8, TileKind.BLUE_SPAWN)

            // Red nexus around x=20, y=7
            set(20, 7, TileKind.RED_NEXUS)
            set(19, 6, TileKind.RED_SPAWN)
            set(19, 7, TileKind.RED_SPAWN)
            set(19, 8, TileKind.RED_SPAWN)

            // Lane gates (three rows)
            for (gy in listOf(4, 7, 10)) {
                set(5, gy, TileKind.BLUE_GATE)
                set(17, gy, TileKind.RED_GATE)
            }

            // Later set calls overwrite earlier ones, and corner cells are written twice, both
            // times as walls.
            return TileMap(w, h, tiles)
        }
    }
}
