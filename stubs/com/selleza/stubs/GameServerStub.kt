// Stand-in for the Astra Wars game server (a host we don't have): a WebSocket server on 127.0.0.1
// at /aw/ws that speaks the app's own protocol (ClientMessage in, ServerMessage out), pairs players
// by Quick Match or room code, and runs each match with the project's own MatchSimulator.
package com.selleza.stubs

import com.selleza.core.model.PlayerId
import com.selleza.core.net.ClientMessage
import com.selleza.core.net.PlayerIntent
import com.selleza.core.net.ServerMessage
import com.selleza.core.sim.MatchFactory
import com.selleza.core.sim.MatchSimulator
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.applicationEnvironment
import io.ktor.server.engine.connector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.readText
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

/** Serves on 127.0.0.1:[port] (0 = a free port, then read [port] once started). No persistence, no auth. */
class GameServerStub(port: Int) {
    // The same settings as GameClient's, so both sides read each other's JSON.
    private val json = Json {
        classDiscriminator = "type"
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /** A room: its players' sockets (index 0 is P1), the intents since the last tick, its match. */
    private class Room(val code: String) {
        val players = mutableListOf<WebSocketSession>()
        val intents = mutableListOf<PlayerIntent>()
        var match: Job? = null
    }

    // Guards queue, open and every room's fields; sockets are written outside it.
    private val lock = Any()
    private var queue: Room? = null
    private val open = mutableMapOf<String, Room>()

    private val server = embeddedServer(
        CIO,
        applicationEnvironment(),
        configure = {
            connector { host = "127.0.0.1"; this.port = port }
            // A restart on the same port binds at once, whatever connections are still closing.
            reuseAddress = true
        },
    ) {
        install(WebSockets)
        routing { webSocket("/aw/ws") { serve(this) } }
    }

    /** The bound port. */
    val port: Int get() = runBlocking { server.engine.resolvedConnectors().first().port }

    fun start(wait: Boolean = false) = apply { server.start(wait) }

    fun stop() = server.stop(0, 1_000)

    private suspend fun serve(socket: WebSocketSession) {
        var room: Room? = null
        try {
            for (frame in socket.incoming) {
                val text = (frame as? Frame.Text)?.readText() ?: continue
                when (val msg = json.decodeFromString(ClientMessage.serializer(), text)) {
                    ClientMessage.QuickMatch -> {
                        // The first player waits in the queue's room; the next one takes it.
                        val (joined, seats) = synchronized(lock) {
                            val r = queue ?: Room(newCode())
                            r.players += socket
                            queue = if (r.players.size == 1) r else null
                            r to r.players.toList()
                        }
                        room = joined
                        if (seats.size == 1) {
                            socket.sendMsg(ServerMessage.Waiting("QUEUE", "Looking for an opponent…"))
                        } else {
                            seats.forEachIndexed { i, s -> s.sendMsg(ServerMessage.Joined(joined.code, PlayerId.entries[i])) }
                            play(joined)
                        }
                    }
                    is ClientMessage.CreateRoom -> {
                        val created = synchronized(lock) { Room(newCode()).also { it.players += socket; open[it.code] = it } }
                        room = created
                        socket.sendMsg(ServerMessage.RoomCreated(created.code, PlayerId.P1))
                    }
                    is ClientMessage.JoinRoom -> {
                        // Only a room still waiting for its second player can be joined.
                        val joined = synchronized(lock) { open.remove(msg.code)?.also { it.players += socket } }
                        if (joined == null) {
                            socket.sendMsg(ServerMessage.Error("No open room with code \"${msg.code}\""))
                        } else {
                            room = joined
                            socket.sendMsg(ServerMessage.Joined(joined.code, PlayerId.P2))
                            play(joined)
                        }
                    }
                    is ClientMessage.Intent -> room?.let { synchronized(lock) { it.intents += msg.intent } }
                    ClientMessage.Rematch -> room?.takeIf { synchronized(lock) { it.players.size } == 2 }?.let { play(it) }
                }
            }
        } finally {
            // A player that goes leaves its room or the queue, and a running match stops.
            room?.let { r ->
                synchronized(lock) {
                    r.players -= socket
                    if (queue === r) queue = null
                    open.remove(r.code, r)
                    r.match?.cancel()
                }
            }
        }
    }

    /** Starts a new match in [room]: MatchStarting, a tick and a snapshot every 100 ms, MatchEnd. */
    private fun play(room: Room) = synchronized(lock) {
        room.match?.cancel()
        room.intents.clear()
        room.match = server.application.launch {
            room.broadcast(ServerMessage.MatchStarting(room.code))
            var match = MatchFactory.create(false, false)
            while (match.winner == null) {
                delay(100)
                val intents = synchronized(lock) { room.intents.toList().also { room.intents.clear() } }
                match = MatchSimulator.tick(match, intents)
                room.broadcast(ServerMessage.Snapshot(MatchSimulator.toSnapshot(match)))
            }
            room.broadcast(ServerMessage.MatchEnd(match.winner.name, match.telemetry.summary()))
        }
    }

    private fun newCode(): String {
        var code: String
        do code = List(4) { ('A'..'Z').random() }.joinToString("") while (code in open)
        return code
    }

    private suspend fun Room.broadcast(msg: ServerMessage) =
        synchronized(lock) { players.toList() }.forEach { runCatching { it.sendMsg(msg) } }

    private suspend fun WebSocketSession.sendMsg(msg: ServerMessage) =
        send(Frame.Text(json.encodeToString(ServerMessage.serializer(), msg)))
}

/** Starts the stand-in on the port in args (8090 if none) and serves until the process ends. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8090
    println("Astra Wars game-server stand-in: ws://127.0.0.1:$port/aw/ws")
    GameServerStub(port).start(wait = true)
}
