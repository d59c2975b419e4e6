package com.selleza.core.model

import kotlinx.serialization.Serializable

/**
 * God Power tiers, unlocked by player kills.
 */
@Serializable
enum class GodPowerTier {
    /**
     * Declared in ascending unlock order, so ordinal and compareTo rank tiers by killsRequired (2
     * < 4 < 7). These per-tier comments repeat killsRequired and must change with it.
     */
    SPARK,   // 2 player kills to unlock
    BLAST,   // 4 player kills to unlock
    NOVA;    // 7 player kills to unlock

    /**
     * Roman numerals follow declaration order.
     */
    val label: String get() = when (this) {
        SPARK -> "I Spark"
        BLAST -> "II Blast"
        NOVA  -> "III Nova"
    }

    /** Damage dealt by this tier. */
    val damage: Int get() = when (this) { SPARK -> 28; BLAST -> 55; NOVA -> 95 }

    /** Effect radius — increases with power. */
    val radius: Int get() = when (this) { SPARK -> 2; BLAST -> 3; NOVA -> 5 }

    /** Stun duration in ticks. */
    val stunTicks: Int get() = when (this) { SPARK -> 5; BLAST -> 10; NOVA -> 18 }

    /** Cooldown after use, in ticks. */
    val cooldownTicks: Int get() = when (this) { SPARK -> 18; BLAST -> 32; NOVA -> 50 }

    /** God Powers are unlocked by kills — free to activate. */
    val energyCost: Int get() = 0

    /** Player kills required to unlock this tier. */
    val killsRequired: Int get() = when (this) { SPARK -> 2; BLAST -> 4; NOVA -> 7 }
}
