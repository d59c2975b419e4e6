/*
 * Enum of the three app screens: Home, Battle and Settings.
 */
package com.selleza.app

enum class Screen { Home, Battle, Settings }
