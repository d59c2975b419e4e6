package com.selleza.app.net

import android.os.Looper.getMainLooper
import com.selleza.app.ComposeRobo.allTexts
import com.selleza.app.ComposeRobo.click
import com.selleza.app.ComposeRobo.frames
import com.selleza.app.ComposeRobo.setText
import com.selleza.app.MainActivity
import com.selleza.app.ServerConfig
import com.selleza.core.model.PlayerId
import com.selleza.core.model.TeamId
import com.selleza.core.model.UnitType
import com.selleza.core.model.Vec2i
import com.selleza.core.net.ClientMessage
import com.selleza.core.net.PlayerIntent
import com.selleza.stubs.GameServerStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.net.ServerSocket
import java.net.SocketTimeoutException

/**
 * Online play as users run it: MainActivity's Home buttons or a plain GameClient (the other seat),
 * against the game-server stand-in on a free 127.0.0.1 port, which selleza.ws points the client at.
 */
@RunWith(RobolectricTestRunner::class)
class OnlineTest {
    // A free port with nothing on it until serve(port); serve() takes another free port.
    private var port = ServerSocket(0).use { it.localPort }
    private val url get() = "ws://127.0.0.1:$port/aw/ws"
    private var stub: GameServerStub? = null
    private var controller: ActivityController<MainActivity>? = null
    private val scope = CoroutineScope(Dispatchers.IO)
    private val clients = mutableListOf<GameClient>()

    private fun serve(on: Int = 0) {
        stub = GameServerStub(on).start()
        port = stub!!.port
    }

    private fun home(): android.view.View {
        System.setProperty(ServerConfig.WS_OVERRIDE_PROPERTY, url)
        // Home's endless hero drift would make setup() spin: paused, one vsync per clock advance.
        ShadowChoreographer.setPaused(true)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        frames()
        return controller!!.get().window.decorView
    }

    private fun client(first: ClientMessage) = GameClient(scope).also {
        System.setProperty(ServerConfig.WS_OVERRIDE_PROPERTY, url)
        clients += it
        it.connect(url, first)
    }

    /** GameClient posts its state to the main looper: pump it until [done], for up to 15 s. */
    private fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            frames(1)
            Thread.sleep(20)
        }
    }

    private fun GameClient.units() = state.value.snapshot?.units.orEmpty()

    @After fun tearDown() {
        controller?.run { pause().stop().destroy() }
        clients.forEach { it.disconnect() }
        shadowOf(getMainLooper()).idle()
        scope.cancel()
        stub?.stop()
        System.clearProperty(ServerConfig.WS_OVERRIDE_PROPERTY)
    }

    @Test fun quickMatchPairsHomeWithAnotherClient() {
        serve()
        val view = home()
        click(view, "Quick Match")
        await("queued") { "Looking for an opponent…" in allTexts(view) }
        val other = client(ClientMessage.QuickMatch)
        await("one match for both") { "In battle" in allTexts(view) && other.state.value.snapshot != null }
        assertEquals(PlayerId.P2, other.state.value.playerId)
        assertTrue("Room ${other.state.value.roomCode}" in allTexts(view))

        // The other seat summons a chariot and orders it at once, before its lane takes it west to
        // the neutrals, whose reach would halt it; Home's seat (blue) summons one by its button.
        other.sendIntent(PlayerIntent.Summon(PlayerId.P2, UnitType.TANK))
        await("red chariot") { other.units().any { it.type == UnitType.TANK && it.team == TeamId.RED } }
        val red = other.units().first { it.type == UnitType.TANK && it.team == TeamId.RED }
        other.sendIntent(PlayerIntent.Move(PlayerId.P2, red.id, Vec2i(20, 2)))
        click(view, "Rath 45")
        await("both chariots") { listOf(TeamId.BLUE, TeamId.RED).all { t -> other.units().any { it.type == UnitType.TANK && it.team == t } } }
        // Its lane runs west along row 6-7; only the order takes it north.
        await("ordered move") { other.units().any { it.id == red.id && it.y <= 3 } }
    }

    @Test fun createRoomThenJoinStartsTheMatchForBothAndRematch() {
        serve()
        val view = home()
        click(view, "Create Room")
        await("room") { allTexts(view).any { it.endsWith(" — waiting for opponent") } }
        val code = allTexts(view).first { it.endsWith(" — waiting for opponent") }.removePrefix("Room ").substringBefore(" ")
        val guest = client(ClientMessage.JoinRoom(code))
        await("both in battle") { "In battle" in allTexts(view) && guest.state.value.snapshot != null }
        assertEquals(PlayerId.P2, guest.state.value.playerId)

        // A rematch starts a new match, from its first tick, for both.
        await("tick 10") { guest.state.value.snapshot!!.tick >= 10 }
        guest.rematch()
        await("new match") { guest.state.value.snapshot!!.tick < 5 && allTexts(view).any { it.startsWith("Energy 5") } }
    }

    @Test fun joinWithAWrongOrEmptyCodeShowsTheServersError() {
        serve()
        val view = home()
        click(view, "Join Room")
        await("empty code refused") { "No open room with code \"\"" in allTexts(view) }
        click(view, "Leave")
        frames()
        setText(view, "Invite code", "zzzz9")
        frames()
        click(view, "Join Room")
        await("wrong code refused") { "No open room with code \"ZZZZ9\"" in allTexts(view) }
    }

    @Test fun unreachableServerRetriesWithBackoffReconnectsAndLeaveStops() {
        val c = client(ClientMessage.CreateRoom())
        await("2s wait") { c.state.value.status == "Reconnecting… (2s)" && c.state.value.error != null }
        await("4s wait") { c.state.value.status == "Reconnecting… (4s)" && c.state.value.error != null }

        // The server comes up, then restarts: each time the client connects by itself and resends CreateRoom.
        serve(port)
        await("room") { c.state.value.status.endsWith("waiting for opponent") }
        stub!!.stop()
        stub = GameServerStub(port).start()
        await("dropped") { !c.state.value.connected }
        await("room again") { c.state.value.status.endsWith("waiting for opponent") }

        // After Leave nothing connects, though a retry would come within a second of the drop.
        c.disconnect()
        stub!!.stop()
        stub = null
        ServerSocket(port).use { s ->
            s.soTimeout = 20
            val end = System.currentTimeMillis() + 2_500
            while (System.currentTimeMillis() < end) {
                assertTrue("a retry came", runCatching { s.accept().close() }.exceptionOrNull() is SocketTimeoutException)
                frames(1)
            }
        }
    }
}
