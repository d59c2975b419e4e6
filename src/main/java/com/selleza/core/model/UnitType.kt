package com.selleza.core.model

import kotlinx.serialization.Serializable

/**
 * Kotlinx serialization stores these constants by name, so renaming one breaks previously saved
 * data.
 */
@Serializable
enum class UnitType {
    /**
     * Gadadari (गदाधारी) — Gada (mace) wielder. Melee infantry.
     */
    MELEE,

    /**
     * Dhanurdhari (धनुर्धारी) — Bow wielder. Ranged attacker.
     * Cheap, fragile.
     */
    RANGED,

    /**
     * Rath / Charioteer — heavy armored shock unit. Slow, expensive,
     * very high HP.
     */
    TANK,

    /**
     * Maharathi-tier hero. Super unit — high HP, high damage, capable of
     * leaps. Very expensive, population-capped to one at a time.
     */
    HERO,
    /**
     * This semicolon ends the constant list before the member declarations.
     */
    ;

    /** Display label, in Hindi where appropriate. */
    val displayName: String
        get() = when (this) {
            // Each table is an exhaustive when without else, so a new constant fails compilation
            // until every table covers it.
            MELEE  -> "Gadadari"
            RANGED -> "Dhanurdhari"
            TANK   -> "Rath"
            HERO   -> "Maharathi"
        }

    /** Shorter label for tight UI. */
    val shortLabel: String
        get() = when (this) {
            MELEE  -> "Gada"
            RANGED -> "Dhanu"
            TANK   -> "Rath"
            HERO   -> "Maha"
        }

    /** Maximum hit points when freshly spawned. */
    val maxHp: Int
        get() = when (this) {
            MELEE  -> 80
            RANGED -> 50
            TANK   -> 140
            HERO   -> 180
        }

    /** Damage per attack. */
    val damage: Int
        get() = when (this) {
            MELEE  -> 12
            RANGED -> 10
            TANK   -> 8
            HERO   -> 28
        }

    /** Attack range in tiles. Melee = adjacent only. */
    val attackRange: Int
        get() = when (this) {
            MELEE  -> 1
            RANGED -> 3
            TANK   -> 1
            HERO   -> 1
        }

    /**
     * Max leap range for HERO units. 0 for non-heroes.
     */
    val leapRange: Int
        get() = when (this) {
            // Unlike the other tables, else gives any added type a leap range of zero.
            HERO -> 6
            else -> 0
        }

    /** Logical ticks between moves. Lower = faster. */
    val moveCooldownTicks: Int
        get() = when (this) {
            MELEE  -> 4
            RANGED -> 2
            TANK   -> 6
            HERO   -> 3
        }

    /** Logical ticks between attacks. */
    val attackCooldownTicks: Int
        get() = when (this) {
            // Per tick, MELEE deals 12/4 = 3, RANGED 10/5 = 2, TANK 8/5 = 1.6, HERO 28/6 ≈ 4.7.
            MELEE  -> 4
            RANGED -> 5
            TANK   -> 5
            HERO   -> 6
        }

    /** Energy cost to spawn. */
    val energyCost: Int
        get() = when (this) {
            MELEE  -> 30
            RANGED -> 35
            TANK   -> 45
            HERO   -> 70
        }

    /** Per-type cap on the population that the player can field at once. */
    val populationCap: Int
        get() = when (this) {
            // Fielding every cap at once costs 6×30 + 5×35 + 3×45 + 1×70 = 560 energy.
            MELEE  -> 6
            RANGED -> 5
            TANK   -> 3
            HERO   -> 1
        }

    /** Aggro range — detect enemies within this many tiles. */
    val aggroRange: Int
        get() = when (this) {
            MELEE  -> 5
            RANGED -> 6
            TANK   -> 4
            HERO   -> 7
        }
}
