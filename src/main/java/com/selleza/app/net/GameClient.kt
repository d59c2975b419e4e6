/*
 * Keeps one WebSocket game session alive and publishes connection and match progress through a
 * StateFlow. `connect` builds an ordered endpoint list and starts a loop on the IO dispatcher.
 * Each pass of the loop calls `runConnectAttempt`, which tries `runSession` on each endpoint until
 * one opens. An open session sends the initial message, drains the outbound queue and turns
 * incoming text frames into state updates on the main dispatcher. The `generation` counter and the
 * `stayConnected` flag let older coroutines see that they are stale and stop without writing
 * state.
 */
package com.selleza.app.net

import android.util.Log
import com.selleza.app.ServerConfig
import com.selleza.core.net.ClientMessage
import com.selleza.core.net.PlayerIntent
import com.selleza.core.net.ServerMessage
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Networked multiplayer client over WebSocket.
 *
 * Tries the given URL first, then the fallbacks and the configured endpoints (optionally with a
 * Host header override), and keeps reconnecting with backoff until `disconnect()`.
 */
class GameClient(private val scope: CoroutineScope) {

    /**
     * `classDiscriminator` makes polymorphic ClientMessage/ServerMessage subtypes travel with a
     * "type" field, `ignoreUnknownKeys` lets extra server fields decode, and `encodeDefaults`
     * writes default-valued properties too.
     */
    private val json = Json {
        classDiscriminator = "type"
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val _state = MutableStateFlow(ConnectionState())
    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    /**
     * The queue is unbounded, so `trySend` never fails for lack of room. It is replaced by each
     * `startLoop` and closed by `disconnect`, after which `trySend` fails and the message is
     * dropped.
     */
    private var outbound = Channel<ClientMessage>(Channel.UNLIMITED)
    private var job: Job? = null
    /**
     * Tried front to back on every reconnect pass, so earlier entries always get the first chance.
     */
    private var endpoints = ServerConfig.WS_ENDPOINTS

    /** Bumped on every new `connect()` / `disconnect()` so stale coroutines can't touch state. */
    private var generation = 0

    /** True after `connect()` until `disconnect()`. Drives retry. */
    private var stayConnected = false

    /**
     * Sent first on every socket that opens, reconnects included. Clearing it makes the loop in
     * `startLoop` return.
     */
    private var pendingInitial: ClientMessage? = null

    fun connect(wsUrl: String, initial: ClientMessage, fallbacks: List<String> = emptyList()) {
        // The order is the given URL, then the fallbacks, then the configured endpoints.
        // `distinctBy` keeps the first of any entries with the same URL and Host header, so a
        // fallback equal to `wsUrl` is tried only once, in first place.
        endpoints = (listOf(ServerConfig.Endpoint(normalizeWsUrl(wsUrl))) +
            fallbacks.map { ServerConfig.Endpoint(normalizeWsUrl(it)) } +
            ServerConfig.WS_ENDPOINTS)
            .distinctBy { it.url to it.hostHeader }
        // The selleza.ws system property, when set, is the only endpoint tried (a local server).
        System.getProperty(ServerConfig.WS_OVERRIDE_PROPERTY)?.let {
            endpoints = listOf(ServerConfig.Endpoint(normalizeWsUrl(it)))
        }
        pendingInitial = initial
        stayConnected = true
        // Bumped before `startLoop` so the new loop captures the new value and the previous loop's
        // generation checks fail.
        generation++
        startLoop()
    }

    private fun startLoop() {
        // The old job and its sender are stopped, and messages still in the old channel are not
        // carried over to the new one.
        job?.cancel()
        outbound.close()
        outbound = Channel(Channel.UNLIMITED)
        val myGen = generation
        job = scope.launch(Dispatchers.IO) {
            var backoffMs = 1_000L
            val maxBackoffMs = 8_000L
            while (stayConnected && isActive && myGen == generation) {
                // `disconnect(resetState = true)` nulls this, which ends the loop even if
                // cancellation has not landed yet.
                val initial = pendingInitial ?: return@launch
                val ok = runConnectAttempt(initial, myGen)
                // Returns without touching state when `disconnect` or a newer `connect` happened
                // during the attempt.
                if (!stayConnected || myGen != generation) return@launch

                if (ok) {
                    // A session that actually opened resets the backoff, so the next reconnect
                    // waits 1 s however many failures came before.
                    backoffMs = 1_000L
                    // Session was open and has ended — try again quickly.
                    withContext(Dispatchers.Main) {
                        _state.value = _state.value.copy(
                            connecting = true,
                            connected = false,
                            reconnecting = true,
                            status = "Reconnecting…",
                            error = null,
                        )
                    }
                    delay(backoffMs)
                } else {
                    // The value is doubled before the wait, so consecutive failed passes wait 2 s,
                    // 4 s, 8 s, 8 s… and the status shows the same number, e.g. "(2s)".
                    backoffMs = (backoffMs * 2).coerceAtMost(maxBackoffMs)
                    withContext(Dispatchers.Main) {
                        _state.value = _state.value.copy(
                            connecting = true,
                            connected = false,
                            reconnecting = true,
                            status = "Reconnecting… (${backoffMs / 1000}s)",
                        )
                    }
                    delay(backoffMs)
                }
            }
        }
    }

    /**
     * Returns true only if some endpoint opened a socket. Cancellation is rethrown; any other
     * error is logged and the next endpoint is tried.
     */
    private suspend fun runConnectAttempt(initial: ClientMessage, myGen: Int): Boolean {
        var lastError: String? = null
        for (endpoint in endpoints) {
            if (!stayConnected || myGen != generation) return false
            withContext(Dispatchers.Main) {
                _state.value = _state.value.copy(
                    connecting = true,
                    connected = false,
                    reconnecting = false,
                    status = "Connecting…",
                    error = null,
                )
            }
            try {
                val opened = runSession(endpoint, initial, myGen)
                if (opened) return true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Only the last failing endpoint's error survives to be shown. An endpoint that
                // opened while stale returns false without setting it.
                lastError = "${e::class.simpleName}: ${e.message ?: "failed"}"
                Log.w(TAG, "Handshake failed (${endpoint.url}): $lastError", e)
            }
        }
        // Runs only when every endpoint failed. The caller then overwrites the status with the
        // backoff message, but `error` stays because that copy does not set it.
        if (myGen == generation && stayConnected) {
            withContext(Dispatchers.Main) {
                _state.value = _state.value.copy(
                    connected = false,
                    connecting = false,
                    reconnecting = true,
                    status = "Reconnecting…",
                    error = lastError,
                )
            }
        }
        return false
    }

    private suspend fun runSession(
        endpoint: ServerConfig.Endpoint,
        initial: ClientMessage,
        myGen: Int,
    ): Boolean {
        // A fresh OkHttp and Ktor client is built per attempt so each endpoint can carry its own
        // Host header, and it is closed in the `finally` below.
        val okHttp = buildOkHttp(endpoint.hostHeader)
        val client = HttpClient(OkHttp) {
            engine { preconfigured = okHttp }
            install(WebSockets)
        }
        var connected = false
        try {
            client.webSocket(endpoint.url) {
                // Generation is rechecked after the handshake; returning here closes the socket
                // and makes `runSession` report false.
                if (myGen != generation || !stayConnected) return@webSocket
                // Set first, so any exception after this point counts as a dropped session rather
                // than a failed handshake.
                connected = true
                Log.i(TAG, "WebSocket open (${endpoint.url})")
                withContext(Dispatchers.Main) {
                    _state.value = _state.value.copy(
                        connected = true,
                        connecting = false,
                        reconnecting = false,
                        status = "Connected",
                        error = null,
                    )
                }
                // Sent before the sender starts, so the initial message always precedes queued
                // intents on this socket.
                send(Frame.Text(json.encodeToString(ClientMessage.serializer(), initial)))
                val sender = launch {
                    for (msg in outbound) {
                        if (myGen != generation || !stayConnected) break
                        send(Frame.Text(json.encodeToString(ClientMessage.serializer(), msg)))
                    }
                }
                try {
                    for (frame in incoming) {
                        if (!isActive || myGen != generation || !stayConnected) break
                        if (frame is Frame.Text) {
                            val text = frame.readText()
                            // A frame that fails to decode is logged with its first 200 characters
                            // and skipped. Non-text frames are ignored.
                            val server = runCatching {
                                json.decodeFromString(ServerMessage.serializer(), text)
                            }.onFailure { e ->
                                Log.e(TAG, "Decode failed: ${text.take(200)}", e)
                            }.getOrNull() ?: continue
                            withContext(Dispatchers.Main) {
                                // Checked again on Main because `disconnect` may have bumped the
                                // generation while this frame was in flight.
                                if (myGen == generation) handleServer(server)
                            }
                        }
                    }
                } finally {
                    // The sender is a child of the session scope, so it is cancelled to let the
                    // `webSocket` block finish.
                    sender.cancel()
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Before the socket opened, the error propagates so `runConnectAttempt` moves to the
            // next endpoint. After it opened, the drop is logged and the method returns true.
            if (!connected) throw e
            Log.w(TAG, "Session dropped (${endpoint.url}): ${e.message}", e)
        } finally {
            // Close errors are ignored so they cannot hide the session result.
            runCatching { client.close() }
        }
        return connected
    }

    /**
     * Runs on Main. Each message replaces the whole state with a copy, and every branch clears
     * `reconnecting`.
     */
    private fun handleServer(msg: ServerMessage) {
        val now = System.currentTimeMillis()
        Log.d(TAG, "Server message ${msg::class.simpleName}")
        _state.value = when (msg) {
            is ServerMessage.RoomCreated -> _state.value.copy(
                reconnecting = false,
                roomCode = msg.code,
                playerId = msg.playerId,
                status = "Room ${msg.code} — waiting for opponent",
                error = null,
            )
            is ServerMessage.Joined -> _state.value.copy(
                reconnecting = false,
                roomCode = msg.code,
                playerId = msg.playerId,
                status = "Joined ${msg.code}",
                error = null,
            )
            is ServerMessage.Waiting -> _state.value.copy(
                reconnecting = false,
                roomCode = msg.code.takeIf { it != "QUEUE" } ?: _state.value.roomCode,
                status = msg.message,
                error = null,
            )
            is ServerMessage.MatchStarting -> _state.value.copy(
                reconnecting = false,
                status = "Match starting",
                winner = null,
                telemetry = null,
                error = null,
            )
            is ServerMessage.Snapshot -> {
                // Keeps the prior snapshot next to the new one and stamps the receive time in
                // milliseconds.
                _state.value.copy(
                    reconnecting = false,
                    snapshot = msg.snapshot,
                    previousSnapshot = _state.value.snapshot,
                    lastSnapshotAtMs = now,
                    status = "In battle",
                    error = null,
                )
            }
            is ServerMessage.MatchEnd -> _state.value.copy(
                reconnecting = false,
                winner = msg.winner,
                telemetry = msg.telemetry,
                status = "Match over",
            )
            is ServerMessage.Error -> _state.value.copy(
                reconnecting = false,
                error = msg.message,
                status = "Error",
            )
        }
    }

    /**
     * Only enqueues. The message goes out when a session's sender reaches it; with no channel
     * open, it waits or is dropped as described at the queue.
     */
    fun sendIntent(intent: PlayerIntent) {
        outbound.trySend(ClientMessage.Intent(intent))
    }

    fun rematch() {
        outbound.trySend(ClientMessage.Rematch)
    }

    /**
     * `resetState = false` keeps the last published state and `pendingInitial`. A new `connect` is
     * still needed because `stayConnected` becomes false.
     */
    fun disconnect(resetState: Boolean = true) {
        stayConnected = false
        // Makes every running coroutine's generation check fail even before the cancellation takes
        // effect.
        generation++
        job?.cancel()
        job = null
        outbound.close()
        if (resetState) {
            pendingInitial = null
            _state.value = ConnectionState()
        }
    }

    private fun buildOkHttp(hostHeader: String?): OkHttpClient {
        // A read timeout of 0 disables it, so a socket that sits idle waiting for server frames is
        // not closed by OkHttp.
        val builder = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
        if (hostHeader != null) {
            // Rewrites the Host header on each request, the WebSocket handshake included, while
            // the TCP connection still goes to the URL's host.
            builder.addInterceptor(Interceptor { chain ->
                chain.proceed(
                    chain.request().newBuilder()
                        .header("Host", hostHeader)
                        .build(),
                )
            })
        }
        return builder.build()
    }

    companion object {
        private const val TAG = "SelleZaNet"

        /** Paste-friendly URL → normalized `ws://…/ws` (defaults to plain `ws://` if no scheme). */
        fun normalizeWsUrl(raw: String): String {
            // Blank input falls back to the local default URL.
            val trimmed = raw.trim().ifEmpty { "ws://127.0.0.1:8080/ws" }
            val withScheme = if (!trimmed.contains("://")) "ws://$trimmed" else trimmed
            var url = withScheme
                .replace("http://", "ws://")
                .replace("https://", "wss://")
            if (!url.substringAfter("://").contains("/")) {
                url = "$url/ws"
            }
            return url
        }
    }
}
