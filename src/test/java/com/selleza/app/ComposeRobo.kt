/*
 * Test helpers that drive Compose through Robolectric without a test rule. They find the Compose
 * root inside an Android view tree, flatten its semantics into a list, match nodes by exact text,
 * and call a node's OnClick action or SetText action directly. Map taps are instead sent as real
 * touch events at the centre of a tile, and frames() advances the main looper clock in 16 ms
 * steps.
 */
package com.selleza.app

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A small stand-in for ui-test-junit4 (not served here): drive frames, read semantics, click. */
object ComposeRobo {
    /** One vsync per clock advance (ShadowChoreographer.setPaused(true) must be on). */
    fun frames(n: Int = 10) = repeat(n) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    /**
     * Depth-first search of the views; the first Compose root found wins.
     */
    private fun root(v: View): ViewRootForTest? = when {
        v is ViewRootForTest -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { root(v.getChildAt(it)) }
        else -> null
    }

    /**
     * Pre-order flattening from the semantics root, with the root itself first.
     */
    fun nodes(v: View): List<SemanticsNode> {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        return all(root(v)!!.semanticsOwner.rootSemanticsNode)
    }

    /**
     * A node with no Text property yields an empty list.
     */
    private fun texts(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    fun allTexts(v: View) = nodes(v).flatMap { texts(it) }

    /** The clickable node whose texts include [text] exactly. */
    fun clickable(v: View, text: String) =
        nodes(v).first { text in texts(it) && it.config.getOrNull(SemanticsActions.OnClick) != null }

    /**
     * Enabled means the node has no Disabled property; a missing node throws, as in clickable.
     */
    fun isEnabled(v: View, text: String) =
        clickable(v, text).config.getOrNull(SemanticsProperties.Disabled) == null

    fun click(v: View, text: String) {
        // Runs the click action directly, with no touch events; it throws if no clickable node has
        // the text.
        clickable(v, text).config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Taps map tile ([tx], [ty]) of the 23x15 arena, centred in the "battlefield" canvas as GameCanvas draws it. */
    fun tapTile(v: View, tx: Int, ty: Int) {
        val b = nodes(v).first { it.config.getOrNull(SemanticsProperties.TestTag) == "battlefield" }.boundsInWindow
        // The cell size fits the arena in both directions. Example: bounds 460 by 600 give min(20,
        // 40) = 20, so the arena is 460 by 300, centred with 150 above, and tile (3, 6) is at x =
        // left + 70, y = top + 280.
        val cell = minOf(b.width / 23f, b.height / 15f)
        val x = b.left + (b.width - 23 * cell) / 2f + (tx + 0.5f) * cell
        val y = b.top + (b.height - 15 * cell) / 2f + (ty + 0.5f) * cell
        val t = SystemClock.uptimeMillis()
        // Down and up at the same point and time, so the gesture is a tap with no movement.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        }
    }

    fun setText(v: View, label: String, value: String) {
        // The node must carry the label text and accept SetText.
        val node = nodes(v).first { label in texts(it) && it.config.getOrNull(SemanticsActions.SetText) != null }
        node.config[SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString(value))
    }
}
