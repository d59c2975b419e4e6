/*
 * Runs a practice match against a bot in the given coroutine scope and publishes its progress as a
 * StateFlow of ConnectionState. startVsBot first stops any earlier loop, then launches one that
 * drains queued player intents, adds the bot's intents for P2, advances the simulation and
 * publishes the new snapshot beside the previous one. sendIntent only enqueues, and the loop ends
 * on a winner or when stop cancels it.
 */
package com.selleza.app.net

import com.selleza.core.ai.bot.BotPlayerAi
import com.selleza.core.model.BotDifficulty
import com.selleza.core.model.PlayerId
import com.selleza.core.net.PlayerIntent
import com.selleza.core.sim.MatchFactory
import com.selleza.core.sim.MatchSimulator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalMatchClient(
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(ConnectionState())
    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    private var job: Job? = null
    /**
     * Unbounded, so trySend from sendIntent does not fail for lack of space; the loop empties it
     * once per tick.
     */
    private val intents = Channel<PlayerIntent>(Channel.UNLIMITED)
    private val mutex = Mutex()
    /**
     * Remembered together with lastDifficulty so rematch can restart with the same settings.
     */
    private var lastManual = true
    private var lastDifficulty = BotDifficulty.EASY

    fun startVsBot(
        manualControl: Boolean = true,
        botDifficulty: BotDifficulty = BotDifficulty.EASY,
    ) {
        lastManual = manualControl
        lastDifficulty = botDifficulty
        // Cancels the old loop and drops stale intents, but keeps the state because it is replaced
        // just below.
        stop(resetState = false)
        val diffLabel = botDifficulty.displayName
        val modeLabel = if (manualControl) "Manual" else "Auto"
        _state.value = ConnectionState(
            connected = true,
            status = "Practice · $diffLabel · $modeLabel",
            roomCode = "LOCAL",
            playerId = PlayerId.P1,
        )
        job = scope.launch {
            var match = MatchFactory.create(
                player1IsBot = false,
                player2IsBot = true,
                player1ManualControl = manualControl,
                botDifficulty = botDifficulty,
            )
            _state.value = _state.value.copy(
                status = "In battle · $diffLabel · $modeLabel",
                snapshot = MatchSimulator.toSnapshot(match),
                lastSnapshotAtMs = System.currentTimeMillis(),
            )
            val tickMs = 100L
            while (isActive) {
                val drained = mutableListOf<PlayerIntent>()
                while (true) {
                    // Non-blocking drain that stops at the first empty receive, so a tick never
                    // waits for input.
                    val next = intents.tryReceive().getOrNull() ?: break
                    drained.add(next)
                }
                mutex.withLock {
                    val all = buildList {
                        addAll(drained)
                        // Player intents come first and P2's bot intents second, so the simulator
                        // receives them in that order.
                        addAll(BotPlayerAi.decide(match, PlayerId.P2))
                    }
                    match = MatchSimulator.tick(match, all)
                    // The snapshot being replaced is kept, so readers get both the prior and the
                    // new one.
                    val prev = _state.value.snapshot
                    _state.value = _state.value.copy(
                        connected = true,
                        status = if (match.winner != null) "Match over" else "In battle · $diffLabel · $modeLabel",
                        previousSnapshot = prev,
                        snapshot = MatchSimulator.toSnapshot(match),
                        lastSnapshotAtMs = System.currentTimeMillis(),
                        winner = match.winner?.name,
                        telemetry = if (match.winner != null) match.telemetry.summary() else null,
                    )
                }
                // After the final state is published, the coroutine ends without a delay; only
                // startVsBot or rematch starts a new one.
                if (match.winner != null) {
                    return@launch
                }
                // The pause comes after the tick's work, so each period is a little over 100 ms.
                delay(tickMs)
            }
        }
    }

    fun sendIntent(intent: PlayerIntent) {
        intents.trySend(intent)
    }

    fun rematch() {
        startVsBot(lastManual, lastDifficulty)
    }

    fun stop(resetState: Boolean = true) {
        job?.cancel()
        job = null
        // Leftover intents are discarded so they cannot reach the next match.
        while (intents.tryReceive().isSuccess) { /* drain */ }
        if (resetState) _state.value = ConnectionState()
    }
}
