/*
 * Names the two player seats, P1 and P2, for serialized state.
 */
package com.selleza.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class PlayerId { P1, P2 }
