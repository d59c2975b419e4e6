/*
 * Defines the closed set of room, match-progress, snapshot, match-end and error messages as one
 * polymorphic type that kotlinx.serialization can encode and decode.
 */
package com.selleza.core.net

import com.selleza.core.model.PlayerId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because the class is sealed, kotlinx.serialization picks the subclass from the class
 * discriminator field, whose value is that subclass's SerialName. Changing a SerialName therefore
 * stops payloads that carry the old name from decoding.
 */
@Serializable
sealed class ServerMessage {
    @Serializable @SerialName("RoomCreated")
    data class RoomCreated(val code: String, val playerId: PlayerId): ServerMessage()

    @Serializable @SerialName("Joined")
    data class Joined(val code: String, val playerId: PlayerId): ServerMessage()

    @Serializable @SerialName("Waiting")
    data class Waiting(val code: String, val message: String): ServerMessage()

    @Serializable @SerialName("MatchStarting")
    data class MatchStarting(val code: String): ServerMessage()

    @Serializable @SerialName("Snapshot")
    data class Snapshot(val snapshot: MatchSnapshot): ServerMessage()

    @Serializable @SerialName("MatchEnd")
    data class MatchEnd(val winner: String, val telemetry: String): ServerMessage()

    @Serializable @SerialName("Error")
    data class Error(val message: String): ServerMessage()
}
