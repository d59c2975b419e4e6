/*
 * Two enum constants for how a match is played: Online and LocalBot.
 */
package com.selleza.app

enum class PlayMode { Online, LocalBot }
