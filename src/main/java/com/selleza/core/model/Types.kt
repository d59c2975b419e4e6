package com.selleza.core.model

/** Fixed army cap per team. */
const val TEAM_ARMY_CAP = 14

fun PlayerId.team(): TeamId = when (this) {
    PlayerId.P1 -> TeamId.BLUE
    PlayerId.P2 -> TeamId.RED
}

fun TeamId.opponent(): TeamId = when (this) {
    TeamId.BLUE -> TeamId.RED
    TeamId.RED -> TeamId.BLUE
    // NEUTRAL has no opponent and maps to itself.
    TeamId.NEUTRAL -> TeamId.NEUTRAL
}

/** Player controlling this team. NEUTRAL has no player and throws. */
fun TeamId.toPlayer(): PlayerId = when (this) {
    TeamId.BLUE -> PlayerId.P1
    TeamId.RED -> PlayerId.P2
    TeamId.NEUTRAL -> error("Neutral has no player")
}

/**
 * Check this before toPlayer, which throws for NEUTRAL.
 */
fun TeamId.isPlayerTeam(): Boolean = this == TeamId.BLUE || this == TeamId.RED
