/*
 * Serializable enum naming two opposing teams plus a neutral value.
 */
package com.selleza.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class TeamId { BLUE, RED, NEUTRAL }
