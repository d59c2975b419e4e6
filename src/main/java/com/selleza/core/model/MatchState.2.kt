package com.selleza.core.model

/**
 * At 10 ticks per second, wave interval 90 is 9 seconds.
 */
const val TICK_HZ = 10
const val ENERGY_PER_TICK = 1
const val ENERGY_MAX = 100
const val NEUTRAL_SPAWN_INTERVAL = 35
const val WAVE_INTERVAL_TICKS = 90
const val NEXUS_MAX_HP = 500
