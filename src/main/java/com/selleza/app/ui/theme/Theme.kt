/*
 * Defines the app's fixed colour palette as top-level constants and wraps composable content in a
 * Material 3 dark scheme built from some of them. Only the colours mapped into Scheme reach
 * MaterialTheme.colorScheme. Team, unit, nexus and earth colours must be imported directly by the
 * code that draws with them.
 */
package com.selleza.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Each value is a packed ARGB hex literal; the leading 0xFF alpha byte makes every colour here
 * fully opaque.
 */
val Navy = Color(0xFF0B1220)                  // background
val NavyElevated = Color(0xFF152238)          // surfaces
val Gold = Color(0xFFD4A017)                  // primary highlight
val GoldSoft = Color(0xFFE8C56A)
val Steel = Color(0xFF8FA3BF)                 // secondary
val BlueTeam = Color(0xFF3D7EFF)
val RedTeam = Color(0xFFE85D4C)
val MeleeAccent = Color(0xFFFFB020)
val RangedAccent = Color(0xFF5CE1FF)
val TankAccent = Color(0xFFB0FF6A)
val KillFlash = Color(0xFFFFE08A)
val GodPowerGlow = Color(0xFFFFF1A8)
val Floor = Color(0xFF243652)
val Wall = Color(0xFF3A4F6A)
val NexusBlue = Color(0xFF5BA0FF)
val NexusRed = Color(0xFFFF7A6A)
val HeroAccent = Color(0xFFE8D48B)

val EarthSand = Color(0xFFC4A574)
val EarthDust = Color(0xFF8B6914)
val EarthGrass = Color(0xFF5A6B3A)
/**
 * Same value as Gold, so the two look identical wherever both appear.
 */
val EarthRune = Color(0xFFD4A017)

// Always dark; the device's dynamic colour is not used.
private val Scheme = darkColorScheme(
    primary = Gold,
    onPrimary = Navy,
    secondary = Steel,
    background = Navy,
    onBackground = Color(0xFFF2F5FA),
    surface = NavyElevated,
    onSurface = Color(0xFFF2F5FA),
    error = RedTeam,
)

@Composable
fun AstraTheme(content: @Composable () -> Unit) {
    // Colour roles not passed to darkColorScheme, such as tertiary or the container roles, keep
    // Material 3's dark defaults.
    MaterialTheme(colorScheme = Scheme, content = content)
}
