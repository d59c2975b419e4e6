package com.selleza.app

import android.media.SoundPool
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool

/** Keeps every SoundPool shadow, so a test can ask which sounds played. */
@Implements(SoundPool::class)
class RecordingSoundPool : ShadowSoundPool() {
    init {
        pools += this
    }

    companion object {
        val pools = mutableListOf<RecordingSoundPool>()
        fun played(resId: Int) = pools.any { it.wasResourcePlayed(resId) }
    }
}
