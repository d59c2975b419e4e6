/*
 * Immutable view of a match connection: flags, status text, room and player, current and previous
 * snapshots with arrival time, plus winner, telemetry and error; defaults mean disconnected.
 */
package com.selleza.app.net

import com.selleza.core.model.PlayerId
import com.selleza.core.net.MatchSnapshot

data class ConnectionState(
    val connecting: Boolean = false,
    val connected: Boolean = false,
    val reconnecting: Boolean = false,
    val status: String = "Disconnected",
    val roomCode: String? = null,
    val playerId: PlayerId? = null,
    val snapshot: MatchSnapshot? = null,
    val previousSnapshot: MatchSnapshot? = null,
    val lastSnapshotAtMs: Long = 0L,
    val winner: String? = null,
    val telemetry: String? = null,
    val error: String? = null,
)
