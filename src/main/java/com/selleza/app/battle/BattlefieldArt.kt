/*
 * Paints the battle scene with Compose DrawScope extension functions, using only vector shapes and
 * inline colours. The backdrop comes first. Each grid tile then goes through drawTile, which
 * dispatches on the engine's tile kind string to private helpers for walls, floor plates, spawn
 * chevrons, lane gates or the patterned earth floor. Nexus towers and unit sprites are drawn
 * separately, at pixel centers the caller supplies. Animation comes only from values passed on
 * each call: nowMs moves the dust, pulse scales alpha and size, and spinDeg tilts the archer's
 * bow. Nothing is stored between calls except constant colours, so layering depends on call order,
 * since every draw paints over what is already on the canvas.
 */
package com.selleza.app.battle

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate

import com.selleza.app.ui.theme.EarthDust
import com.selleza.app.ui.theme.EarthGrass
import com.selleza.app.ui.theme.EarthRune
import com.selleza.app.ui.theme.EarthSand
import com.selleza.app.ui.theme.Gold
import com.selleza.app.ui.theme.HeroAccent
import com.selleza.app.ui.theme.MeleeAccent
import com.selleza.app.ui.theme.NexusBlue
import com.selleza.app.ui.theme.NexusRed
import com.selleza.app.ui.theme.RangedAccent
import com.selleza.app.ui.theme.TankAccent
import com.selleza.app.ui.theme.Wall
import com.selleza.core.model.TeamId
import com.selleza.core.model.UnitType

import kotlin.math.cos
import kotlin.math.sin

/**
 * Vector art primitives for the battlefield & units.
 *
 * Usage:
 * - Per grid tile: [drawTile] with cell origin and size.
 * - Per nexus: [drawNexusCrystal] centered in its tile.
 * - Per unit: [drawUnitSprite] at tile center / interpolated pixel.
 */
object BattlefieldArt {

    // --- Shared materials (no file assets) ---

    private val StoneEdge = Color(0xFF51657F)
    /**
     * Dark team bases for spawn, gate and nexus floor plates; in photoGround mode the spawn and
     * gate tiles use them as translucent tints instead.
     */
    private val SpawnRed = Color(0xFF5A2A28)
    private val SpawnBlue = Color(0xFF1E3A5F)
    /**
     * Used at 25% alpha for the one-pixel shadow strip along the bottom edge of each floor plate.
     */
    private val Ash = Color(0xFF1A2740)
    private val CrystalCore = Color(0xFFE8F0FF)

    /** Battlefield backdrop: earth gradient with drifting dust motes. */
    fun DrawScope.drawBackdrop(width: Float, height: Float, nowMs: Long) {
        // Earth base gradient
        drawRect(
            Brush.verticalGradient(
                listOf(
                    Color(0xFF2A1810),
                    Color(0xFF5C3A22),
                    Color(0xFF3D2918),
                ),
                startY = 0f,
                endY = height,
            ),
            topLeft = Offset.Zero,
            size = Size(width, height),
        )
        // Drifting dust motes (cheap fake particles)
        val seed = (nowMs / 80).toInt()
        // seed grows by one every 80 ms and shifts every mote's x fraction by 1/1000 of the width,
        // so motes drift right. Example: i = 2 and seed = 500 give (146 + 500) % 1000 = 646, so fx
        // = 0.646 * width.
        repeat(40) { i ->
            val fx = ((i * 73 + seed) % 1000) / 1000f * width
            // drift depends only on i, so each mote keeps a fixed height. fy stays between 0.35
            // and just under 0.90 of the height. Example: i = 3 gives 123 / 1000 = 0.123, so fy =
            // 0.35h + 0.068h.
            val drift = ((i * 41) % 1000) / 1000f
            val fy = height * 0.35f + drift * height * 0.55f
            // i % 7 runs 0..6, so the radius steps from 18 to 54 px by 6. The alpha steps from
            // 0.04 to 0.08 by i % 5.
            val r = 18f + (i % 7) * 6f
            drawCircle(
                color = EarthDust.copy(alpha = 0.04f + (i % 5) * 0.01f),
                radius = r,
                center = Offset(fx, fy),
            )
        }
    }

    /**
     * Draw one battlefield tile from engine [kind] id.
     *
     * When [photoGround] is true, floor tiles are replaced by translucent team tints
     * (or only grid lines) so an underlying ground image shows through; walls are drawn as usual.
     */
    fun DrawScope.drawTile(
        kind: String,
        x: Int,
        y: Int,
        originX: Float,
        originY: Float,
        cell: Float,
        mapW: Int,
        mapH: Int,
        pulse: Float,
        showGrid: Boolean = false,
        photoGround: Boolean = false,
    ) {
        // Converts grid coordinates to the tile's top-left pixel, offset by the board origin.
        val left = originX + x * cell
        val top = originY + y * cell
        // Any kind string not matched below falls to else and is drawn as plain ground.
        when (kind) {
            "WALL" -> {
                // Walls ignore photoGround and are always painted opaque.
                drawFortWall(left, top, cell, x, y)
            }
            "RED_SPAWN" -> {
                // Without a ground photo, a solid plate is drawn. With one, only a 28% team tint
                // is drawn so the image shows through. The chevron is drawn in both modes.
                if (!photoGround) {
                    drawFloorPlate(left, top, cell, SpawnRed, x + y)
                } else {
                    drawRect(SpawnRed.copy(alpha = 0.28f), Offset(left, top), Size(cell, cell))
                }
                // Red spawn chevrons point left (facingRight = false), blue ones point right.
                drawSpawnChevron(left, top, cell, NexusRed, facingRight = false, pulse = pulse)
            }
            "BLUE_SPAWN" -> {
                if (!photoGround) {
                    drawFloorPlate(left, top, cell, SpawnBlue, x + y)
                } else {
                    drawRect(SpawnBlue.copy(alpha = 0.28f), Offset(left, top), Size(cell, cell))
                }
                drawSpawnChevron(left, top, cell, NexusBlue, facingRight = true, pulse = pulse)
            }
            "RED_GATE" -> {
                // Gate tints use a lower alpha (0.22) than spawn tints (0.28).
                if (!photoGround) {
                    drawFloorPlate(left, top, cell, SpawnRed, x + y)
                } else {
                    drawRect(SpawnRed.copy(alpha = 0.22f), Offset(left, top), Size(cell, cell))
                }
                drawLaneGate(left, top, cell, NexusRed, facingRight = false, pulse = pulse)
            }
            "BLUE_GATE" -> {
                if (!photoGround) {
                    drawFloorPlate(left, top, cell, SpawnBlue, x + y)
                } else {
                    drawRect(SpawnBlue.copy(alpha = 0.22f), Offset(left, top), Size(cell, cell))
                }
                drawLaneGate(left, top, cell, NexusBlue, facingRight = true, pulse = pulse)
            }
            "RED_NEXUS", "BLUE_NEXUS" -> {
                // The team is chosen by the "BLUE" prefix; every other nexus kind counts as red.
                // Only the ground is drawn here, and the tower itself comes from drawNexusCrystal.
                val team = if (kind.startsWith("BLUE")) SpawnBlue else SpawnRed
                if (!photoGround) {
                    drawFloorPlate(left, top, cell, team, x + y)
                } else {
                    // Photo mode uses the bright nexus colour at 18% rather than the dark spawn
                    // base.
                    val pad = if (kind.startsWith("BLUE")) NexusBlue else NexusRed
                    drawRect(pad.copy(alpha = 0.18f), Offset(left, top), Size(cell, cell))
                }
            }
            else -> {
                // Plain floor over a ground photo draws nothing but an optional 14% black grid
                // outline.
                if (photoGround) {
                    if (showGrid) {
                        drawRect(
                            Color.Black.copy(alpha = 0.14f),
                            Offset(left, top),
                            Size(cell, cell),
                            style = Stroke(width = 1f),
                        )
                    }
                    // Leaves drawTile entirely. Nothing follows the when, so this only skips the
                    // patterned floor.
                    return
                }
                drawKurukshetraFloor(left, top, cell, x, y, showGrid)
            }
        }
    }

    /**
     * Nexus: pedestal + tiered gopuram with team-coloured lit zones, a finial and an HP bar.
     */
    fun DrawScope.drawNexusCrystal(
        team: TeamId,
        cx: Float,
        cy: Float,
        cell: Float,
        hpFrac: Float,
        pulse: Float,
    ) {
        // Any team other than BLUE is drawn in red.
        val primary = if (team == TeamId.BLUE) NexusBlue else NexusRed

        // Outer ritual circle (rangoli-style halo)
        drawCircle(
            primary.copy(alpha = 0.18f + 0.12f * pulse),
            radius = cell * 1.15f,
            center = Offset(cx, cy),
        )
        // A gold ring sits inside the pulsing team halo, whose alpha runs 0.18 + 0.12 * pulse.
        drawCircle(
            Gold.copy(alpha = 0.4f),
            radius = cell * 0.95f,
            center = Offset(cx, cy),
            style = Stroke(width = 2.2f),
        )

        // Pedestal
        drawRoundRect(
            Color(0xFF4A3420),
            topLeft = Offset(cx - cell * 0.95f / 2f, cy + cell * 0.05f),
            size = Size(cell * 0.95f, cell * 0.38f),
            cornerRadius = CornerRadius(4f, 4f),
        )

        // Tiered gopuram silhouette
        val tiers = listOf(0.78f, 0.58f, 0.38f, 0.22f)
        // topY starts just below center. Each tier moves it up by 85% of that tier's height, so
        // tiers overlap by 15%. With cell = 100 the tops fall at 84.2, 62.1, 41.7 and 23.0. The
        // final topY places the finial.
        var topY = cy + cell * 0.08f
        tiers.forEachIndexed { i, wFrac ->
            val w = cell * wFrac
            // Tier height shrinks by 2% of the cell per tier: 0.28, 0.26, 0.24, 0.22.
            val h = cell * (0.28f - i * 0.02f)
            topY -= h * 0.85f
            drawRoundRect(
                Color(0xFF6B4E2E).copy(alpha = 0.95f - i * 0.05f),
                topLeft = Offset(cx - w / 2f, topY),
                size = Size(w, h),
                cornerRadius = CornerRadius(3f, 3f),
            )
            // lit zones
            drawRoundRect(
                primary.copy(alpha = 0.35f + 0.08f * pulse),
                topLeft = Offset(cx - w * 0.35f, topY + h * 0.25f),
                size = Size(w * 0.7f, h * 0.4f),
                cornerRadius = CornerRadius(2f, 2f),
            )
        }

        // Kirita finial
        drawCircle(
            Gold,
            radius = cell * 0.08f,
            center = Offset(cx, topY - cell * 0.08f),
        )
        // The smaller team-coloured disc shares the gold finial's center, leaving a gold rim.
        drawCircle(
            primary.copy(alpha = 0.85f),
            radius = cell * 0.045f,
            center = Offset(cx, topY - cell * 0.08f),
        )

        // HP bar
        val barW = cell * 1.1f
        // The bar is 1.1 cells wide and sits 1.15 cells above center, at the same distance as the
        // halo radius.
        val barY = cy - cell * 1.15f
        drawRect(
            Color.Black.copy(alpha = 0.55f),
            topLeft = Offset(cx - barW / 2f, barY),
            size = Size(barW, cell * 0.1f),
        )
        // The fill width is barW * hpFrac with no clamping, so it only stays within the background
        // when hpFrac is in 0..1.
        drawRect(
            primary,
            topLeft = Offset(cx - barW / 2f, barY),
            size = Size(barW * hpFrac, cell * 0.1f),
        )
    }

    /**
     * The plate tone is lightened or darkened by parity of salt; drawTile passes x + y, which
     * gives a checkerboard. A faint 1.2 px highlight runs along the top and an Ash shadow along
     * the bottom.
     */
    private fun DrawScope.drawFloorPlate(
        left: Float,
        top: Float,
        cell: Float,
        base: Color,
        salt: Int,
    ) {
        // Example: tile (3, 2) has salt 5, which is odd, so every channel drops by 0.03.
        val shade = if (salt % 2 == 0) 0.04f else -0.03f
        drawRect(shift(base, shade), Offset(left, top), Size(cell, cell))
        drawRect(Color.White.copy(alpha = 0.035f), Offset(left, top), Size(cell, 1.2f))
        drawRect(Ash.copy(alpha = 0.25f), Offset(left, top + cell - 1.2f), Size(cell, 1.2f))
    }

    /**
     * Fills the tile with Wall, adds three mortar rows with staggered joints, and finishes with a
     * dark outline.
     */
    private fun DrawScope.drawFortWall(left: Float, top: Float, cell: Float, x: Int, y: Int) {
        drawRect(Wall, Offset(left, top), Size(cell, cell))
        // Brick rows
        val rows = 3
        for (r in 0 until rows) {
            // yy is the vertical middle of each third of the tile.
            val yy = top + (r + 0.5f) * (cell / rows)
            drawLine(
                StoneEdge.copy(alpha = 0.55f),
                Offset(left + 2f, yy),
                Offset(left + cell - 2f, yy),
                strokeWidth = 1f,
            )
            // Joints alternate between the left edge and a quarter-cell in, by parity of row plus
            // tile, so neighbouring rows and tiles stagger. Example: at x = 1, y = 0, row 0 is odd
            // and gets 0.25 cell, and row 1 gets 0.
            val offset = if ((r + x + y) % 2 == 0) 0f else cell * 0.25f
            drawLine(
                StoneEdge.copy(alpha = 0.4f),
                Offset(left + offset, top + r * cell / rows),
                Offset(left + offset, top + (r + 1) * cell / rows),
                strokeWidth = 1f,
            )
        }
        drawRect(Color.Black.copy(alpha = 0.25f), Offset(left, top), Size(cell, cell), style = Stroke(1.5f))
    }

    /** Kurukshetra parched earth with faint war-trench lines. */
    private fun DrawScope.drawKurukshetraFloor(
        left: Float,
        top: Float,
        cell: Float,
        x: Int,
        y: Int,
        showGrid: Boolean,
    ) {
        // The tile salt picks one of five earth tones and decides rune placement. For x = 3, y = 2
        // the salt is 113: 113 % 5 = 3 gives EarthGrass, and 113 % 11 = 3 means no rune. Tile (0,
        // 0) always gets a rune.
        val salt = x * 17 + y * 31
        // Two of the five tones are inline colours rather than theme colours.
        val base = when (salt % 5) {
            0 -> EarthSand
            1 -> Color(0xFFB8955A)
            2 -> EarthDust
            3 -> EarthGrass
            else -> Color(0xFFA8824A)
        }
        drawRect(base, topLeft = Offset(left, top), size = Size(cell, cell))

        // Trench / crack accents on a subset
        if (y == 4 || y == 7 || y == 10) {
            // Trench lines appear only on rows 4, 7 and 10, within columns 2..20. Each line slopes
            // slightly downward across the tile.
            if (x in 2..20) {
                drawLine(
                    Color(0xFF5A3A1A).copy(alpha = 0.25f),
                    Offset(left, top + cell * 0.35f),
                    Offset(left + cell, top + cell * 0.38f),
                    strokeWidth = 1.5f,
                )
                drawLine(
                    Color(0xFF5A3A1A).copy(alpha = 0.2f),
                    Offset(left, top + cell * 0.62f),
                    Offset(left + cell, top + cell * 0.65f),
                    strokeWidth = 1.5f,
                )
            }
        }
        // Scattered runes rarely
        if (salt % 11 == 0) {
            // A rune ring of 0.12 cell radius is centered in the tile.
            drawCircle(
                EarthRune.copy(alpha = 0.18f),
                radius = cell * 0.12f,
                center = Offset(left + cell * 0.5f, top + cell * 0.5f),
                style = Stroke(width = 1.2f),
            )
        }
        // The grid outline here is 12% black, slightly lighter than the 14% used over a ground
        // photo.
        if (showGrid) {
            drawRect(
                Color.Black.copy(alpha = 0.12f),
                topLeft = Offset(left, top),
                size = Size(cell, cell),
                style = Stroke(1f),
            )
        }
    }

    private fun DrawScope.drawSpawnChevron(
        left: Float,
        top: Float,
        cell: Float,
        color: Color,
        facingRight: Boolean,
        pulse: Float,
    ) {
        // The triangle half-size s grows by 3% of the cell with pulse. dir flips the tip: -1 puts
        // it at cx - s. Example: cell = 40 and pulse = 1 give s = 10, so a red tip sits at cx - 10
        // with back corners at cx + 10, cy ± 10.
        val cx = left + cell / 2f
        val cy = top + cell / 2f
        val s = cell * (0.22f + pulse * 0.03f)
        val dir = if (facingRight) 1f else -1f
        val path = Path().apply {
            moveTo(cx - dir * s, cy - s)
            lineTo(cx + dir * s, cy)
            lineTo(cx - dir * s, cy + s)
            close()
        }
        // The same path is filled at 55% and then stroked at full colour, giving a bright edge.
        drawPath(path, color.copy(alpha = 0.55f))
        drawPath(path, color, style = Stroke(width = 2f))
    }

    /**
     * Draws two stone pillars, a team-coloured arch with a pulsing gold inner arch, a tinted
     * doorway and a gold lintel dot.
     */
    fun DrawScope.drawLaneGate(
        left: Float,
        top: Float,
        cell: Float,
        color: Color,
        facingRight: Boolean,
        pulse: Float,
    ) {
        val cx = left + cell / 2f
        val cy = top + cell / 2f
        // Left pillar spans cx - 0.38..-0.22 cell and right spans cx + 0.22..0.38 cell, which is
        // symmetric about the center.
        val pillarW = cell * 0.16f
        drawRoundRect(
            Color(0xFF3A4558),
            topLeft = Offset(cx - cell * 0.38f, top + cell * 0.15f),
            size = Size(pillarW, cell * 0.7f),
            cornerRadius = CornerRadius(3f, 3f),
        )
        drawRoundRect(
            Color(0xFF3A4558),
            topLeft = Offset(cx + cell * 0.22f, top + cell * 0.15f),
            size = Size(pillarW, cell * 0.7f),
            cornerRadius = CornerRadius(3f, 3f),
        )
        // Compose measures angles clockwise from 3 o'clock, so 200° through 340° traces the upper
        // curve of the oval, centered on 270° at the top.
        drawArc(
            color.copy(alpha = 0.85f),
            startAngle = 200f,
            sweepAngle = 140f,
            useCenter = false,
            topLeft = Offset(cx - cell * 0.36f, top + cell * 0.08f),
            size = Size(cell * 0.72f, cell * 0.55f),
            style = Stroke(width = 4f, cap = StrokeCap.Round),
        )
        // The inner arc's alpha runs 0.55 + 0.25 * pulse and it spans 210..330°, nested inside the
        // outer arc.
        drawArc(
            Gold.copy(alpha = 0.55f + pulse * 0.25f),
            startAngle = 210f,
            sweepAngle = 120f,
            useCenter = false,
            topLeft = Offset(cx - cell * 0.30f, top + cell * 0.14f),
            size = Size(cell * 0.60f, cell * 0.45f),
            style = Stroke(width = 2f, cap = StrokeCap.Round),
        )
        // Door gap
        val doorX = if (facingRight) cx - cell * 0.08f else cx - cell * 0.12f
        // The door is 0.20 cell wide, so right-facing gates span cx - 0.08..+0.12 and left-facing
        // ones cx - 0.12..+0.08, shifting 0.02 cell toward the facing side.
        drawRoundRect(
            color.copy(alpha = 0.35f),
            topLeft = Offset(doorX, cy - cell * 0.05f),
            size = Size(cell * 0.20f, cell * 0.35f),
            cornerRadius = CornerRadius(2f, 2f),
        )
        // Rune on lintel
        drawCircle(Gold.copy(alpha = 0.8f), radius = cell * 0.05f, center = Offset(cx, top + cell * 0.22f))
    }

    // --- Units ---

    fun DrawScope.drawUnitSprite(
        type: UnitType,
        teamColor: Color,
        accent: Color,
        center: Offset,
        cell: Float,
        pulse: Float,
        spinDeg: Float,
        neutral: Boolean,
    ) {
        // The helpers receive s as their size argument. The shadow oval sits below center, 0.64 s
        // wide.
        val s = cell * 1.65f // sprites are drawn larger than the tile
        drawOval(
            Color.Black.copy(alpha = 0.4f),
            topLeft = Offset(center.x - s * 0.32f, center.y + s * 0.2f),
            size = Size(s * 0.64f, s * 0.2f),
        )

        // RANGED receives spinDeg and the others receive pulse. drawRath uses s directly as its
        // scale, while the other helpers take a further fraction of it.
        when (type) {
            UnitType.MELEE -> drawGadadari(center, s, teamColor, accent, pulse)
            UnitType.RANGED -> drawDhanurdhari(center, s, teamColor, accent, spinDeg)
            UnitType.TANK -> drawRath(center, s, teamColor, accent, pulse)
            UnitType.HERO -> drawMaharathi(center, s, teamColor, accent, pulse)
        }

        // The neutral ring is drawn last, over the finished sprite, with radius 0.42 s.
        if (neutral) {
            drawCircle(
                Color(0xFFC9A0FF).copy(alpha = 0.35f),
                radius = s * 0.42f,
                center = center,
                style = Stroke(2.5f),
            )
        }
    }

    /**
     * Body parts are sized from s = 0.24 of the sprite size. Example: a 40 px tile gives a 66 px
     * sprite and s = 15.84. The aura alpha runs 0.25 + 0.15 * pulse.
     */
    private fun DrawScope.drawMaharathi(c: Offset, cell: Float, team: Color, accent: Color, pulse: Float) {
        val s = cell * 0.24f
        // Aura
        drawCircle(
            HeroAccent.copy(alpha = 0.25f + 0.15f * pulse),
            radius = s * 1.35f,
            center = c,
        )
        // Seated warrior on simhasana
        drawRoundRect(team, Offset(c.x - s * 0.7f, c.y - s * 0.2f), Size(s * 1.4f, s * 1.3f), CornerRadius(s * 0.2f))
        // The head sits above the seated body, and the crown sits above the head.
        drawCircle(team, s * 0.55f, Offset(c.x, c.y - s * 0.75f))
        // Crown + dhanush over shoulder
        drawCircle(HeroAccent, s * 0.2f, Offset(c.x, c.y - s * 1.05f))
        // Stroke widths scale with the sprite size, so lines thicken as tiles grow.
        drawLine(
            HeroAccent, Offset(c.x - s * 1.1f, c.y + s * 0.5f), Offset(c.x - s * 0.5f, c.y - s * 0.9f),
            strokeWidth = cell * 0.06f, cap = StrokeCap.Round,
        )
        // Mace / bow hybrid emblem (gada on back)
        drawLine(
            Gold, Offset(c.x + s * 0.5f, c.y - s * 0.9f), Offset(c.x + s * 1.15f, c.y + s * 0.45f),
            strokeWidth = cell * 0.06f, cap = StrokeCap.Round,
        )
        // The gold emblem sits at the sprite center, on the torso.
        drawCircle(Gold, s * 0.15f, Offset(c.x, c.y))
    }

    private fun DrawScope.drawGadadari(c: Offset, cell: Float, team: Color, accent: Color, pulse: Float) {
        // Body parts are sized from s = 0.22 of the sprite size.
        val s = cell * 0.22f
        // Legs in short dhoti
        drawRoundRect(team.copy(alpha = 0.85f), Offset(c.x - s * 0.55f, c.y + s * 0.35f), Size(s * 0.4f, s * 0.7f), CornerRadius(3f))
        drawRoundRect(team.copy(alpha = 0.85f), Offset(c.x + s * 0.15f, c.y + s * 0.35f), Size(s * 0.4f, s * 0.7f), CornerRadius(3f))
        drawRoundRect(team, Offset(c.x - s * 0.65f, c.y - s * 0.25f), Size(s * 1.3f, s * 1.15f), CornerRadius(s * 0.25f))
        // Sacred thread (yagnopavita)
        drawLine(Gold.copy(alpha = 0.75f), Offset(c.x - s * 0.55f, c.y + s * 0.15f), Offset(c.x + s * 0.55f, c.y + s * 0.15f), strokeWidth = 2f)
        // Head
        drawCircle(team, s * 0.52f, Offset(c.x, c.y - s * 0.7f))
        drawCircle(accent, s * 0.18f, Offset(c.x, c.y - s * 0.95f)) // top knot
        drawCircle(Gold.copy(alpha = 0.8f), s * 0.1f, Offset(c.x, c.y - s * 0.68f)) // tilaka
        // Left guard arm with shield
        drawCircle(accent.copy(alpha = 0.95f), s * 0.50f, Offset(c.x - s * 0.95f, c.y + s * 0.05f))
        drawCircle(Gold.copy(alpha = 0.7f), s * 0.18f, Offset(c.x - s * 0.95f, c.y + s * 0.05f))
        // Gada raised (swing animation)
        val swing = pulse * 0.08f + 0.95f
        val maceX = c.x + s * 0.95f
        // swing runs 0.95 + 0.08 * pulse, so the mace head rises as pulse grows. Example: s = 10
        // and pulse = 1 give maceY = c.y - 10.3.
        val maceY = c.y - s * swing
        // The haft runs from below the waist up to 0.25 s beneath the mace head's center.
        drawLine(Color(0xFFC9A06A), Offset(maceX, c.y + s * 0.55f), Offset(maceX, maceY + s * 0.25f), strokeWidth = cell * 0.045f, cap = StrokeCap.Round)
        drawCircle(MeleeAccent, s * 0.38f, Offset(maceX, maceY))
        drawCircle(Gold, s * 0.14f, Offset(maceX, maceY))
        // Spikes
        repeat(6) { i ->
            val ang = i * (Math.PI / 3)
            // Six spikes sit 60° apart at radius 0.42 s, just outside the 0.38 s head.
            drawCircle(
                MeleeAccent.copy(alpha = 0.9f),
                radius = s * 0.08f,
                center = Offset(
                    maceX + cos(ang).toFloat() * s * 0.42f,
                    maceY + sin(ang).toFloat() * s * 0.42f,
                ),
            )
        }
    }

    private fun DrawScope.drawDhanurdhari(c: Offset, cell: Float, team: Color, accent: Color, spinDeg: Float) {
        // Body parts are sized from s = 0.2 of the sprite size.
        val s = cell * 0.2f
        drawRoundRect(team, Offset(c.x - s * 0.55f, c.y - s * 0.15f), Size(s * 1.1f, s * 1.35f), CornerRadius(s * 0.22f))
        // Quiver
        drawRoundRect(Color(0xFF5A3A1A), Offset(c.x - s * 0.95f, c.y - s * 0.55f), Size(s * 0.35f, s * 0.95f), CornerRadius(3f))
        // A short arrow line sticks out above the quiver's top edge.
        drawLine(RangedAccent, Offset(c.x - s * 0.78f, c.y - s * 0.7f), Offset(c.x - s * 0.78f, c.y - s * 0.35f), strokeWidth = 2f)
        drawCircle(team, s * 0.48f, Offset(c.x, c.y - s * 0.6f))
        drawCircle(accent.copy(alpha = 0.85f), s * 0.12f, Offset(c.x + s * 0.12f, c.y - s * 0.58f))

        // The bow tilts by only 6% of spinDeg, so a 90° spin turns it 5.4°. Everything inside
        // rotate turns about the sprite center together.
        val rotFrac = spinDeg * 0.06f
        rotate(rotFrac, pivot = c) {
            // Bow arc
            drawArc(
                Color(0xFFC9A06A),
                startAngle = -80f,
                sweepAngle = 160f,
                useCenter = false,
                topLeft = Offset(c.x + s * 0.05f, c.y - cell * 0.34f),
                size = Size(cell * 0.38f, cell * 0.58f),
                style = Stroke(width = 3.5f, cap = StrokeCap.Round),
            )
            // A thinner accent arc is nested inside the wooden bow.
            drawArc(
                accent,
                startAngle = -75f,
                sweepAngle = 150f,
                useCenter = false,
                topLeft = Offset(c.x + s * 0.12f, c.y - cell * 0.30f),
                size = Size(cell * 0.32f, cell * 0.50f),
                style = Stroke(width = 1.5f, cap = StrokeCap.Round),
            )
            // The arrow shaft ends exactly at tip, where the arrowhead is drawn.
            drawLine(
                RangedAccent,
                Offset(c.x - s * 0.15f, c.y),
                Offset(c.x + cell * 0.36f, c.y - cell * 0.04f),
                strokeWidth = 2.5f,
                cap = StrokeCap.Round,
            )
            // Arrowhead at the shaft tip
            val tip = Offset(c.x + cell * 0.36f, c.y - cell * 0.04f)
            // The triangle's point is at the shaft end and its base lies 0.08 cell back, so it
            // points right before rotation.
            drawPath(
                Path().apply {
                    moveTo(tip.x, tip.y)
                    lineTo(tip.x - cell * 0.08f, tip.y - cell * 0.05f)
                    lineTo(tip.x - cell * 0.08f, tip.y + cell * 0.05f)
                    close()
                },
                Gold,
            )
        }
    }

    /**
     * Scales directly from s, unlike the other unit helpers. Example: a 40 px tile gives s = 66, w
     * = 46.2 and h = 25.08.
     */
    private fun DrawScope.drawRath(c: Offset, s: Float, team: Color, accent: Color, pulse: Float) {
        val w = s * 0.7f
        val h = s * 0.38f
        // Wheels with hub and rim
        listOf(c.x - w * 0.38f, c.x + w * 0.38f).forEach { wx ->
            drawCircle(Color(0xFF2A1A0A), s * 0.14f, Offset(wx, c.y + h * 0.55f))
            // Each wheel is drawn as a dark disc, a gold hub and an accent rim stroke, in that
            // order.
            drawCircle(Gold.copy(alpha = 0.75f), s * 0.05f, Offset(wx, c.y + h * 0.55f))
            drawCircle(accent.copy(alpha = 0.55f), s * 0.14f, Offset(wx, c.y + h * 0.55f), style = Stroke(2f))
        }
        // Chariot body
        drawRoundRect(team, Offset(c.x - w * 0.45f, c.y - h * 0.15f), Size(w * 0.9f, h * 0.85f), CornerRadius(5f))
        // Canopy
        drawRoundRect(accent.copy(alpha = 0.9f), Offset(c.x - w * 0.28f, c.y - h * 0.75f - pulse * 1.5f), Size(w * 0.56f, h * 0.45f), CornerRadius(4f))
        // The canopy and the mast top both rise by 1.5 px per unit of pulse, a fixed pixel amount
        // that does not scale with tile size.
        drawLine(Gold, Offset(c.x, c.y - h * 0.15f), Offset(c.x, c.y - h * 0.85f - pulse * 1.5f), strokeWidth = 2f)
        // Charioteer + horse head
        drawCircle(team.copy(alpha = 0.95f), s * 0.08f, Offset(c.x - w * 0.08f, c.y + h * 0.05f))
        // This line stretches up and forward from the body toward the gold dot drawn next.
        drawLine(
            TankAccent,
            Offset(c.x + w * 0.2f, c.y + h * 0.1f),
            Offset(c.x + w * 0.62f, c.y - h * 0.35f),
            strokeWidth = 2.5f,
            cap = StrokeCap.Round,
        )
        // The gold dot sits on the end point of the TankAccent line.
        drawCircle(Gold, s * 0.045f, Offset(c.x + w * 0.62f, c.y - h * 0.35f))
    }

    /**
     * Adds the same amount to each of the red, green and blue channels, clamps each to 0..1 and
     * keeps alpha. Example: SpawnRed's red channel of about 0.353 becomes about 0.393 with +0.04.
     */
    private fun shift(color: Color, amount: Float): Color {
        return Color(
            red = (color.red + amount).coerceIn(0f, 1f),
            green = (color.green + amount).coerceIn(0f, 1f),
            blue = (color.blue + amount).coerceIn(0f, 1f),
            alpha = color.alpha,
        )
    }
}
