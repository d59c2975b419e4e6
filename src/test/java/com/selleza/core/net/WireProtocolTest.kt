/*
 * Checks the JSON wire format shared by client and server, using a Json set up as GameClient's.
 * Every ClientMessage and ServerMessage variant must encode with a "type" field that names the
 * variant and decode back to an equal value. An intent wrapped in ClientMessage.Intent must carry
 * its own "type" inside the nested "intent" object. GameClient.normalizeWsUrl is checked against a
 * table of typed-in server addresses.
 */
package com.selleza.core.net

import com.selleza.app.net.GameClient
import com.selleza.core.model.GodPowerTier
import com.selleza.core.model.PlayerId
import com.selleza.core.model.TeamId
import com.selleza.core.model.UnitEntity
import com.selleza.core.model.UnitType
import com.selleza.core.model.Vec2i
import com.selleza.core.sim.MatchFactory
import com.selleza.core.sim.MatchSimulator
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

class WireProtocolTest {
    // The same settings as GameClient's private Json.
    private val json = Json {
        classDiscriminator = "type"
        ignoreUnknownKeys = true
        // Default-valued fields are written out as well, so the decoded side gets them from the
        // text rather than from its own defaults.
        encodeDefaults = true
    }

    /**
     * Reads the top-level "type" value as a plain string; getValue throws when it is missing,
     * which fails the test.
     */
    private fun typeOf(text: String) = json.parseToJsonElement(text).jsonObject.getValue("type").jsonPrimitive.content

    @Test
    fun everyClientMessageRoundTripsWithTypeDiscriminator() {
        // Each intent variant paired with the discriminator it must encode with.
        val intents = listOf(
            PlayerIntent.Summon(PlayerId.P1, UnitType.TANK, 10) to "Summon",
            PlayerIntent.Select(PlayerId.P2, 3) to "Select",
            PlayerIntent.Move(PlayerId.P1, 3, Vec2i(4, 5)) to "Move",
            PlayerIntent.Attack(PlayerId.P2, 3, 9) to "Attack",
            PlayerIntent.GodPower(PlayerId.P1, Vec2i(6, 7), GodPowerTier.NOVA) to "GodPower",
        )
        // The four plain client messages plus one Intent wrapper per intent, all of whose outer
        // type must be "Intent".
        val messages = listOf(
            ClientMessage.QuickMatch to "QuickMatch",
            ClientMessage.CreateRoom(vsBot = true) to "CreateRoom",
            ClientMessage.JoinRoom("ABCD") to "JoinRoom",
            ClientMessage.Rematch to "Rematch",
        ) + intents.map { (intent, _) -> ClientMessage.Intent(intent) to "Intent" }
        for ((msg, type) in messages) {
            val text = json.encodeToString(ClientMessage.serializer(), msg)
            // The encoded text is the assertion message, so a failure shows the JSON.
            assertEquals(text, type, typeOf(text))
            // Decoding must give back a value equal to the one encoded.
            assertEquals(msg, json.decodeFromString(ClientMessage.serializer(), text))
        }
        for ((intent, type) in intents) {
            val text = json.encodeToString(ClientMessage.serializer(), ClientMessage.Intent(intent))
            // The nested "intent" object is turned back into text so typeOf can read its own
            // "type".
            assertEquals(text, type, typeOf(json.parseToJsonElement(text).jsonObject.getValue("intent").toString()))
        }
    }

    @Test
    fun everyServerMessageRoundTripsWithTypeDiscriminator() {
        // A stunned hero at 90 hp and a set winner make the snapshot carry values other than the
        // factory's.
        val state = MatchFactory.create(false, true).copy(
            units = listOf(UnitEntity(1, TeamId.BLUE, UnitType.HERO, Vec2i(4, 7), 90, stunTicks = 2)),
            winner = TeamId.RED,
        )
        val messages = listOf(
            ServerMessage.RoomCreated("ABCD", PlayerId.P1) to "RoomCreated",
            ServerMessage.Joined("ABCD", PlayerId.P2) to "Joined",
            ServerMessage.Waiting("QUEUE", "Waiting for opponent") to "Waiting",
            ServerMessage.MatchStarting("ABCD") to "MatchStarting",
            ServerMessage.Snapshot(MatchSimulator.toSnapshot(state)) to "Snapshot",
            ServerMessage.MatchEnd("BLUE", "ticks=3") to "MatchEnd",
            ServerMessage.Error("Room not found") to "Error",
        )
        for ((msg, type) in messages) {
            val text = json.encodeToString(ServerMessage.serializer(), msg)
            assertEquals(text, type, typeOf(text))
            assertEquals(msg, json.decodeFromString(ServerMessage.serializer(), text))
        }
    }

    @Test
    fun normalizeWsUrlCases() {
        val cases = mapOf(
            "" to "ws://127.0.0.1:8080/ws",
            "   " to "ws://127.0.0.1:8080/ws",
            " example.com:9000 " to "ws://example.com:9000/ws",
            "10.0.0.2:8080/game" to "ws://10.0.0.2:8080/game",
            "http://example.com/ws" to "ws://example.com/ws",
            "https://example.com:443/ws" to "wss://example.com:443/ws",
            "wss://example.com" to "wss://example.com/ws",
        )
        // The raw input is the assertion message, so a failure names the case.
        for ((raw, want) in cases) assertEquals(raw, want, GameClient.normalizeWsUrl(raw))
    }
}
