/*
 * Immutable serializable battle counters, each zero by default, with a one-line text rendering.
 */
package com.selleza.core.model

import kotlinx.serialization.Serializable

/**
 * Aggregated battle counters.
 */
@Serializable
data class Telemetry(
    val hitsLanded: Int = 0,
    val unitsDied: Int = 0,
    val blueKills: Int = 0,
    val redKills: Int = 0,
    val pathTilesTraversed: Int = 0,
    val godPowersUsed: Int = 0,
    val summons: Int = 0,
    val ticks: Int = 0,
) {
    /**
     * The kills figure is unitsDied, followed by blueKills/redKills; pathTilesTraversed is not
     * printed, and defaults give "ticks=0 kills=0 (B0/R0) hits=0 godPowers=0 summons=0".
     */
    fun summary(): String =
        "ticks=$ticks kills=$unitsDied (B$blueKills/R$redKills) " +
            "hits=$hitsLanded godPowers=$godPowersUsed summons=$summons"
}
