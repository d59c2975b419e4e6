/*
 * Loads twelve raw sound clips into one SoundPool and plays them as one-shot effects, each public
 * method firing its own clip at a fixed volume. Every playback goes through the private play
 * helper, which applies the shared mute flag. move() also throttles itself to at most one clip per
 * 90 ms. The composable creates one instance per composition with the application context and
 * releases the pool when that composition is disposed.
 */
package com.selleza.app.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.selleza.app.R
import com.selleza.core.model.GodPowerTier

/** Plays one-shot battle UI/combat sounds from res/raw. */
class GameSfx(context: Context) {
    /**
     * At most 8 streams play at once; the attributes mark them as game sonification.
     */
    private val pool = SoundPool.Builder()
        .setMaxStreams(8)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
        .build()

    private var muted = false
    /**
     * Wall-clock time of the last move clip that played; starting at 0 lets the first call
     * through.
     */
    private var lastMoveAtMs = 0L

    /**
     * play() skips any sound ID equal to 0.
     */
    private val uiTap = pool.load(context, R.raw.sfx_ui_tap, 1)
    private val select = pool.load(context, R.raw.sfx_select, 1)
    private val summon = pool.load(context, R.raw.sfx_summon, 1)
    private val hit = pool.load(context, R.raw.sfx_hit, 1)
    private val death = pool.load(context, R.raw.sfx_death, 1)
    private val move = pool.load(context, R.raw.sfx_move, 1)
    private val godSpark = pool.load(context, R.raw.sfx_god_spark, 1)
    private val godBlast = pool.load(context, R.raw.sfx_god_blast, 1)
    private val godNova = pool.load(context, R.raw.sfx_god_nova, 1)
    private val victory = pool.load(context, R.raw.sfx_victory, 1)
    private val defeat = pool.load(context, R.raw.sfx_defeat, 1)
    private val matchStart = pool.load(context, R.raw.sfx_match_start, 1)

    fun setMuted(value: Boolean) {
        muted = value
    }

    fun uiTap() = play(uiTap, 0.55f)
    fun select() = play(select, 0.6f)
    fun summon() = play(summon, 0.75f)
    fun hit() = play(hit, 0.7f)
    fun death() = play(death, 0.8f)
    fun matchStart() = play(matchStart, 0.7f)
    fun victory() = play(victory, 0.85f)
    fun defeat() = play(defeat, 0.85f)

    fun move() {
        val now = System.currentTimeMillis()
        // Example: calls at 1000 ms and 1050 ms play once; the next can play at 1090 ms.
        if (now - lastMoveAtMs < 90L) return
        lastMoveAtMs = now
        play(move, 0.28f)
    }

    fun godPower(tier: GodPowerTier) {
        when (tier) {
            GodPowerTier.SPARK -> play(godSpark, 0.75f)
            GodPowerTier.BLAST -> play(godBlast, 0.85f)
            GodPowerTier.NOVA -> play(godNova, 1f)
        }
    }

    private fun play(soundId: Int, volume: Float, rate: Float = 1f) {
        if (muted || soundId == 0) return
        // Equal left and right volume, priority 1, loop 0 (play once), playback rate unchanged by
        // default.
        pool.play(soundId, volume, volume, 1, 0, rate)
    }

    fun release() {
        pool.release()
    }
}

@Composable
fun rememberGameSfx(): GameSfx {
    val context = LocalContext.current.applicationContext
    val sfx = remember { GameSfx(context) }
    // Keyed on sfx, so release runs once when the composition leaves and the instance must not be
    // used afterward.
    DisposableEffect(sfx) {
        onDispose { sfx.release() }
    }
    return sfx
}
