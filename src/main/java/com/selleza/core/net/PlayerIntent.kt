package com.selleza.core.net

import com.selleza.core.model.GodPowerTier
import com.selleza.core.model.PlayerId
import com.selleza.core.model.UnitType
import com.selleza.core.model.Vec2i
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An action requested by a player, serialized polymorphically by its serial name.
 */
@Serializable
sealed class PlayerIntent {
    abstract val playerId: PlayerId

    /** Summon a unit of [unitType], optionally in lane [laneY]. */
    @Serializable
    @SerialName("Summon")
    data class Summon(
        override val playerId: PlayerId,
        val unitType: UnitType,
        val laneY: Int? = null,
    ) : PlayerIntent()

    /** Select a unit by [unitId]. */
    @Serializable
    @SerialName("Select")
    data class Select(
        override val playerId: PlayerId,
        val unitId: Int,
    ) : PlayerIntent()

    /** Move unit [unitId] to [destination] on the board. */
    @Serializable
    @SerialName("Move")
    data class Move(
        override val playerId: PlayerId,
        val unitId: Int,
        val destination: Vec2i,
    ) : PlayerIntent()

    /** Order unit [unitId] to attack [targetUnitId]. */
    @Serializable
    @SerialName("Attack")
    data class Attack(
        override val playerId: PlayerId,
        val unitId: Int,
        val targetUnitId: Int,
    ) : PlayerIntent()

    /** Cast a god power of the given [tier] at [center]. */
    @Serializable
    @SerialName("GodPower")
    data class GodPower(
        override val playerId: PlayerId,
        val center: Vec2i,
        val tier: GodPowerTier = GodPowerTier.BLAST,
    ) : PlayerIntent()
}
