package com.selleza.core.sim

import com.selleza.core.model.BotDifficulty
import com.selleza.core.model.MatchState
import com.selleza.core.model.NexusState
import com.selleza.core.model.PlayerId
import com.selleza.core.model.PlayerState
import com.selleza.core.model.TeamId
import com.selleza.core.model.TileKind
import com.selleza.core.model.TileMap

/** Builds a fresh match on the default arena. */
object MatchFactory {
    /**
     * The two booleans say whether P1 and P2 are bot seats. Both nexuses stand on the map's own
     * nexus tiles.
     */
    fun create(
        player1IsBot: Boolean,
        player2IsBot: Boolean,
        player1ManualControl: Boolean = false,
        botDifficulty: BotDifficulty = BotDifficulty.MEDIUM,
    ): MatchState {
        val map = TileMap.defaultArena()
        return MatchState(
            map = map,
            players = mapOf(
                PlayerId.P1 to PlayerState(PlayerId.P1, isBot = player1IsBot),
                PlayerId.P2 to PlayerState(PlayerId.P2, isBot = player2IsBot),
            ),
            nexuses = mapOf(
                TeamId.BLUE to NexusState(TeamId.BLUE, map.findFirst(TileKind.BLUE_NEXUS)),
                TeamId.RED to NexusState(TeamId.RED, map.findFirst(TileKind.RED_NEXUS)),
            ),
            manualControl = player1ManualControl,
            botDifficulty = botDifficulty,
        )
    }
}
