package com.selleza.core.net

import com.selleza.core.model.TeamId
import kotlinx.serialization.Serializable

/** Snapshot mínimo de un Nexus para sync. */
@Serializable
data class NexusSnapshot(
    val team: TeamId,
    val x: Int,
    val y: Int,
    val hp: Int,
)
