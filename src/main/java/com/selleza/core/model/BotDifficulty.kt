/*
 * Three serializable bot difficulty levels, each with a capitalized display label.
 */
package com.selleza.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class BotDifficulty {
    EASY, MEDIUM, HARD;
    val displayName: String get() = when (this) { EASY -> "Easy"; MEDIUM -> "Medium"; HARD -> "Hard" }
}
