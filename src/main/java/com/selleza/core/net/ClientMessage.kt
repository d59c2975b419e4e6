package com.selleza.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Messages sent by the client. The [SerialName] of each subclass is its type discriminator ("CreateRoom", ...). */
@Serializable
sealed class ClientMessage {
    /** Requests a quick match. */
    @Serializable
    @SerialName("QuickMatch")
    data object QuickMatch : ClientMessage()

    /** Creates a room; [vsBot] asks for a bot opponent. */
    @Serializable
    @SerialName("CreateRoom")
    data class CreateRoom(val vsBot: Boolean = false) : ClientMessage()

    /** Joins an existing room by its [code]. */
    @Serializable
    @SerialName("JoinRoom")
    data class JoinRoom(val code: String) : ClientMessage()

    /** Carries a player's [intent] for the current game. */
    @Serializable
    @SerialName("Intent")
    data class Intent(val intent: PlayerIntent) : ClientMessage()

    /** Requests a rematch after a match ends. */
    @Serializable
    @SerialName("Rematch")
    data object Rematch : ClientMessage()
}
