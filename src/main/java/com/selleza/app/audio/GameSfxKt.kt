@file:JvmName("GameSfxKt")

package com.selleza.app.audio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberGameSfx(): GameSfx {
    // Application context so the pool does not hold on to the activity.
    val context = LocalContext.current.applicationContext
    val sfx = remember { GameSfx(context) }
    // Frees the pool when this leaves composition.
    DisposableEffect(sfx) {
        onDispose { sfx.release() }
    }
    return sfx
}
