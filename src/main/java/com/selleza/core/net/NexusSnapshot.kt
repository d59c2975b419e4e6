package com.selleza.core.net

import com.selleza.core.model.TeamId
import kotlinx.serialization.Serializable

/** Minimal nexus snapshot for sync. */
@Serializable
data class NexusSnapshot(
    val team: TeamId,
    val x: Int,
    val y: Int,
    val hp: Int,
)
