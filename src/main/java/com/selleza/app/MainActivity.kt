/*
 * Hosts the app's single activity and a Compose root that switches between the home, settings and
 * battle screens, and sends battle traffic to either an online GameClient or a LocalMatchClient.
 * Settings are read once from AppSettings into Compose state, and a LaunchedEffect keyed on each
 * value writes every later change back. The current PlayMode decides which client's state feeds
 * the screens and which client gets intents and rematch calls. Starting a match stops the other
 * client first, and leaving the battle or disposing the root shuts both clients down.
 */
package com.selleza.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selleza.app.audio.rememberGameSfx
import com.selleza.app.battle.BattleScreen
import com.selleza.app.net.GameClient
import com.selleza.app.net.LocalMatchClient
import com.selleza.app.settings.AppSettings
import com.selleza.app.ui.HomeScreen
import com.selleza.app.ui.SettingsScreen
import com.selleza.app.ui.theme.AstraTheme
import com.selleza.core.net.ClientMessage
import kotlinx.coroutines.CoroutineScope

/** The app's start: Home, Settings and Battle, on a scope that ends with the activity. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // lifecycleScope is cancelled when the activity is destroyed; the same scope goes to
        // GameClient here and is passed down for the local client.
        val scope = lifecycleScope
        val gameClient = GameClient(scope)
        setContent { AstraTheme { AstraApp(gameClient, scope) } }
    }
}

@Composable
private fun AstraApp(online: GameClient, appScope: CoroutineScope) {
    val context = LocalContext.current
    val settings = remember { AppSettings(context) }
    val sfx = rememberGameSfx()
    // The remember blocks read AppSettings only when AstraApp first enters composition; after that
    // the state values are the ones in use, and AppSettings only receives copies through the
    // effects below.
    var soundEnabled by remember { mutableStateOf(settings.soundEnabled) }
    var manualControl by remember { mutableStateOf(settings.manualControl) }
    var botDifficulty by remember { mutableStateOf(settings.botDifficulty) }
    var showGrid by remember { mutableStateOf(settings.showGrid) }
    val hostedWs = ServerConfig.PRODUCTION_WS

    // This effect also runs on the first composition, so the sfx mute state matches the stored
    // setting from the start, not only after a toggle.
    LaunchedEffect(soundEnabled) {
        settings.soundEnabled = soundEnabled
        sfx.setMuted(!soundEnabled)
    }
    LaunchedEffect(manualControl) { settings.manualControl = manualControl }
    LaunchedEffect(botDifficulty) { settings.botDifficulty = botDifficulty }
    LaunchedEffect(showGrid) { settings.showGrid = showGrid }

    // The remember is keyed on appScope, so a new LocalMatchClient is built only if a different
    // scope is passed in.
    val local = remember(appScope) { LocalMatchClient(appScope) }
    val onlineState = online.state.collectAsStateWithLifecycle()
    val localState = local.state.collectAsStateWithLifecycle()

    var screen by remember { mutableStateOf(Screen.Home) }
    var mode by remember { mutableStateOf(PlayMode.Online) }

    // Both screens read this one connection. For example, after onCreateVsBot sets mode to
    // LocalBot, Home and Battle show localState even if the online client still holds an old
    // status.
    val connection = when (mode) {
        PlayMode.Online -> onlineState.value
        PlayMode.LocalBot -> localState.value
    }

    // The Unit key makes this effect run once, so the disconnect and stop run only when AstraApp
    // leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            online.disconnect()
            local.stop()
        }
    }

    // Jump to the battle screen once an online match has been found.
    if (mode == PlayMode.Online &&
        (onlineState.value.snapshot != null || onlineState.value.status.contains("Match", ignoreCase = true)) &&
        screen == Screen.Home &&
        onlineState.value.connected
    ) {
        // This assignment happens during composition and triggers a recomposition. The screen ==
        // Home check lets it fire only once, and the connected check keeps a stale snapshot or
        // status from reopening the battle.
        screen = Screen.Battle
    }

    when (screen) {
        // Each online action sets the mode, stops the local match, then connects with its own
        // ClientMessage and switches to Battle at once, without waiting for the server.
        Screen.Home -> HomeScreen(
            status = connection.status,
            error = connection.error,
            botDifficulty = botDifficulty,
            onBotDifficultyChange = { botDifficulty = it },
            manualControl = manualControl,
            onQuickMatch = {
                if (soundEnabled) sfx.uiTap()
                mode = PlayMode.Online
                local.stop()
                online.connect(hostedWs, ClientMessage.QuickMatch)
                screen = Screen.Battle
            },
            onCreateRoom = {
                if (soundEnabled) sfx.uiTap()
                mode = PlayMode.Online
                local.stop()
                online.connect(hostedWs, ClientMessage.CreateRoom(vsBot = false))
                screen = Screen.Battle
            },
            onCreateVsBot = {
                if (soundEnabled) sfx.uiTap()
                mode = PlayMode.LocalBot
                online.disconnect()
                local.startVsBot(manualControl, botDifficulty)
                screen = Screen.Battle
            },
            onJoinRoom = { code ->
                if (soundEnabled) sfx.uiTap()
                mode = PlayMode.Online
                local.stop()
                online.connect(hostedWs, ClientMessage.JoinRoom(code))
                screen = Screen.Battle
            },
            onOpenSettings = {
                if (soundEnabled) sfx.uiTap()
                screen = Screen.Settings
            },
            onUiTap = { if (soundEnabled) sfx.uiTap() },
        )

        // The sound toggle plays its tap based on the new value, so it sounds when sound is turned
        // on and stays silent when it is turned off.
        Screen.Settings -> SettingsScreen(
            soundEnabled = soundEnabled,
            onSoundChange = { soundEnabled = it; if (it) sfx.uiTap() },
            manualControl = manualControl,
            onManualControlChange = {
                manualControl = it
                if (soundEnabled) sfx.uiTap()
            },
            botDifficulty = botDifficulty,
            onBotDifficultyChange = { difficulty ->
                botDifficulty = difficulty
                if (soundEnabled) sfx.uiTap()
            },
            showGrid = showGrid,
            onShowGridChange = {
                showGrid = it
                if (soundEnabled) sfx.uiTap()
            },
            onBack = {
                if (soundEnabled) sfx.uiTap()
                screen = Screen.Home
            },
        )

        // onLeave shuts down both clients and resets mode to Online, so Home then shows the online
        // client's state.
        Screen.Battle -> BattleScreen(
            connection = connection,
            sfx = sfx,
            onIntent = { intent ->
                when (mode) {
                    // Intents go to whichever client matches the current mode, the same one that
                    // supplies connection.
                    PlayMode.Online -> online.sendIntent(intent)
                    PlayMode.LocalBot -> local.sendIntent(intent)
                }
            },
            onRematch = {
                if (soundEnabled) sfx.uiTap()
                when (mode) {
                    // Rematch follows the same mode routing as intents.
                    PlayMode.Online -> online.rematch()
                    PlayMode.LocalBot -> local.rematch()
                }
            },
            onLeave = {
                if (soundEnabled) sfx.uiTap()
                online.disconnect()
                local.stop()
                mode = PlayMode.Online
                screen = Screen.Home
            },
            showGrid = showGrid,
        )
    }
}
