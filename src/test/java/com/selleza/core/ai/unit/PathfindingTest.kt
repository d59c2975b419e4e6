/*
 * Checks Pathfinding.findPath on small grids drawn as text and on the default arena. The expected
 * paths leave out the start tile and end on the goal, and an empty list means no path.
 */
package com.selleza.core.ai.unit

import com.selleza.core.model.TileKind
import com.selleza.core.model.TileMap
import com.selleza.core.model.Vec2i
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PathfindingTest {
    /** Map from rows of text: '#' is a wall, anything else floor. */
    private fun grid(vararg rows: String) = TileMap(
        rows[0].length,
        rows.size,
        rows.flatMap { r -> r.map { if (it == '#') TileKind.WALL else TileKind.FLOOR } },
    )

    @Test
    fun diagonalStepNeverCutsAWallCorner() {
        assertEquals(listOf(Vec2i(1, 1)), Pathfinding.findPath(grid("...", "...", "..."), Vec2i(0, 0), Vec2i(1, 1)))
        // The wall at (1, 0) sits beside the diagonal from (0, 0) to (1, 1), so the path steps
        // down to (0, 1) first.
        assertEquals(
            listOf(Vec2i(0, 1), Vec2i(1, 1)),
            Pathfinding.findPath(grid(".#.", "...", "..."), Vec2i(0, 0), Vec2i(1, 1)),
        )
    }

    @Test
    fun unreachableGoalGivesEmptyPath() {
        // Column 2 is wall in every row, cutting the left half from the right.
        assertTrue(Pathfinding.findPath(grid("..#..", "..#..", "..#.."), Vec2i(0, 1), Vec2i(4, 1)).isEmpty())
    }

    @Test
    fun unwalkableGoalIsSwappedForNearestWalkableNeighbour() {
        // (0, 7) is border wall; of its walkable neighbours (1, 7) is nearest the start.
        assertEquals(Vec2i(1, 7), Pathfinding.findPath(TileMap.defaultArena(), Vec2i(5, 7), Vec2i(0, 7)).last())
    }
}
