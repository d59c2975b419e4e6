/*
 * Finds grid paths with A* over a TileMap in eight directions, where straight steps cost 10 and
 * diagonal steps cost 14. findPath first swaps an unwalkable goal for an open neighbour of it. It
 * then expands tiles from a queue ordered by estimated total cost and records each tile's best
 * predecessor, which reconstruct walks back. An empty result means the unit is already there or
 * the goal is unreachable.
 */
package com.selleza.core.ai.unit

import com.selleza.core.model.TileMap
import com.selleza.core.model.Vec2i
import java.util.PriorityQueue

/** Grid-based shortest path for unit movement (8-dir, no corner cutting). */
object Pathfinding {
    private val neighbors = listOf(
        Vec2i(1, 0), Vec2i(-1, 0), Vec2i(0, 1), Vec2i(0, -1),
        Vec2i(1, 1), Vec2i(1, -1), Vec2i(-1, 1), Vec2i(-1, -1),
    )

    fun findPath(
        map: TileMap,
        start: Vec2i,
        goal: Vec2i,
        blocked: Set<Vec2i> = emptySet(),
    ): List<Vec2i> {
        if (start == goal) return emptyList()
        // An unwalkable goal that is not in blocked is replaced by its walkable, unblocked
        // neighbour nearest to start by Manhattan distance; the retry cannot redirect again
        // because that neighbour is walkable.
        if (!map.isWalkable(goal) && goal !in blocked) {
            val alt = neighbors.map { goal + it }
                .filter { map.isWalkable(it) && it !in blocked }
                .minByOrNull { it.manhattan(start) }
                ?: return emptyList()
            return findPath(map, start, alt, blocked)
        }

        data class Node(val pos: Vec2i, val g: Int, val f: Int)
        val open = PriorityQueue<Node>(compareBy { it.f })
        val cameFrom = HashMap<Vec2i, Vec2i>()
        val gScore = HashMap<Vec2i, Int>().withDefault { Int.MAX_VALUE }
        gScore[start] = 0
        open.add(Node(start, 0, start.manhattan(goal)))
        val closed = HashSet<Vec2i>()

        while (open.isNotEmpty()) {
            val current = open.poll()
            // The queue can still hold older, costlier entries for a tile that was already
            // expanded, and skipping closed tiles discards them.
            if (current.pos in closed) continue
            if (current.pos == goal) return reconstruct(cameFrom, current.pos)
            closed.add(current.pos)

            for (d in neighbors) {
                val next = current.pos + d
                if (!map.inBounds(next)) continue
                // The goal itself is admitted even when it is unwalkable or occupied, so a path
                // can end on a tile that another unit stands on.
                if (!map.isWalkable(next) && next != goal) continue
                if (next in blocked && next != goal) continue
                // A diagonal step needs both orthogonal tiles to be walkable, so (0,0) to (1,1) is
                // refused if (1,0) or (0,1) is a wall.
                if (d.x != 0 && d.y != 0) {
                    if (!map.isWalkable(Vec2i(current.pos.x + d.x, current.pos.y)) ||
                        !map.isWalkable(Vec2i(current.pos.x, current.pos.y + d.y))
                    ) {
                        continue
                    }
                }
                val stepCost = if (d.x != 0 && d.y != 0) 14 else 10
                val tentative = gScore.getValue(current.pos) + stepCost
                if (tentative < gScore.getValue(next)) {
                    cameFrom[next] = current.pos
                    gScore[next] = tentative
                    open.add(Node(next, tentative, tentative + next.manhattan(goal) * 10))
                }
            }
        }
        return emptyList()
    }

    private fun reconstruct(cameFrom: Map<Vec2i, Vec2i>, end: Vec2i): List<Vec2i> {
        val path = mutableListOf<Vec2i>()
        var cur: Vec2i? = end
        // The start has no predecessor entry, so the loop stops before adding it, and the path
        // begins at the first step.
        while (cur != null && cameFrom.containsKey(cur)) {
            path.add(cur)
            cur = cameFrom[cur]
        }
        path.reverse()
        return path
    }
}
