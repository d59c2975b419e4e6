/*
 * Draws a tile-based battle match onto a Compose Canvas and turns taps into tile or unit
 * callbacks. Each new snapshot is compared with the previous one to spawn death bursts and
 * floating damage numbers. Separate effects, keyed on event ids, spawn move ripples and god-power
 * rings. A frame-clock loop rewrites frameMs every frame so the draw block re-runs, and every
 * animation is timed from System.currentTimeMillis against its effect's bornAtMs. Drawing and tap
 * hit-testing compute the cell size and centering offsets with the same formula. Units are lerped
 * between the previous and current snapshot based on how long ago the last snapshot arrived.
 */
package com.selleza.app.battle

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.selleza.app.R
import com.selleza.app.ui.theme.BlueTeam
import com.selleza.app.ui.theme.Gold
import com.selleza.app.ui.theme.GodPowerGlow
import com.selleza.app.ui.theme.HeroAccent
import com.selleza.app.ui.theme.KillFlash
import com.selleza.app.ui.theme.MeleeAccent
import com.selleza.app.ui.theme.NexusBlue
import com.selleza.app.ui.theme.NexusRed
import com.selleza.app.ui.theme.RangedAccent
import com.selleza.app.ui.theme.RedTeam
import com.selleza.app.ui.theme.TankAccent
import com.selleza.core.model.GodPowerTier
import com.selleza.core.model.NEXUS_MAX_HP
import com.selleza.core.model.TeamId
import com.selleza.core.model.UnitType
import com.selleza.core.model.Vec2i
import com.selleza.core.net.MatchSnapshot
import com.selleza.core.net.UnitSnapshot
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * snapshot is the state being shown and previous is the one before it; both feed the unit
 * interpolation and the death/damage diffing. With a null snapshot only the backdrop is drawn and
 * taps are ignored.
 */
@Composable
fun GameCanvas(
    snapshot: MatchSnapshot?,
    previous: MatchSnapshot?,
    lastSnapshotAtMs: Long,
    selectedUnitIds: Set<Int>,
    myTeam: TeamId,
    /** Recent god power cast for radius + impact bursts. */
    godPowerFx: GodPowerFxEvent?,
    /** Recent move order for tap-to-move ripple. */
    moveOrderFx: MoveOrderFx?,
    onTapTile: (Vec2i) -> Unit,
    onTapUnit: (UnitSnapshot) -> Unit,
    onDoubleTapUnit: (UnitSnapshot) -> Unit = {},
    modifier: Modifier = Modifier,
    /** When set, shows radius preview centered on map. */
    aimRadius: Int? = null,
    showGrid: Boolean = false,
) {
    val context = LocalContext.current
    // Decoded once and kept across recompositions; it is later stretched over the whole map
    // rectangle, whatever its own pixel size.
    val groundArt = remember {
        ImageBitmap.imageResource(context.resources, R.drawable.kurukshetra_ground)
    }
    val mandirArt = remember {
        ImageBitmap.imageResource(context.resources, R.drawable.kurukshetra_mandir)
    }
    // Last measured canvas size from onSizeChanged. The tap handler runs outside the draw scope,
    // so it rebuilds the layout from this value.
    var sizeState by remember { mutableStateOf(IntSize.Zero) }
    // Written by the frame loop and read inside the Canvas block only so that drawing is
    // invalidated every frame.
    var frameMs by remember { mutableLongStateOf(0L) }
    val deathFx = remember { mutableStateListOf<DeathFx>() }
    val godFx = remember { mutableStateListOf<GodPowerFx>() }
    val damageFx = remember { mutableStateListOf<DamageFx>() }
    var shakeUntilMs by remember { mutableLongStateOf(0L) }
    val moveRipples = remember { mutableStateListOf<MoveRipple>() }
    var lastMoveFxId by remember { mutableStateOf<Long?>(null) }
    // Unit ids from the last processed snapshot. While it is empty (the first snapshot), no deaths
    // or damage are reported.
    var lastSeenIds by remember { mutableStateOf(emptySet<Int>()) }
    var lastGodFxId by remember { mutableStateOf<Long?>(null) }

    // Runs for as long as the composable stays in composition. withFrameMillis suspends until the
    // next frame, and writing its time into frameMs triggers a redraw.
    LaunchedEffect(Unit) {
        while (true) {
            frameMs = withFrameMillis { it }
        }
    }

    // Re-runs whenever the tick or the unit list changes. Example: lastSeenIds {1,2,3} and current
    // ids {1,3} make unit 2 a death at its last known position in previous. A unit whose hp goes
    // from 50 to 28 lost 22 and gets a critical number, because 22 ≥ 20.
    LaunchedEffect(snapshot?.tick, snapshot?.units) {
        val snap = snapshot ?: return@LaunchedEffect
        val currentIds = snap.units.map { it.id }.toSet()
        val now = System.currentTimeMillis()
        if (lastSeenIds.isNotEmpty()) {
            val gone = lastSeenIds - currentIds
            gone.forEach { id ->
                val prevU = previous?.units?.find { it.id == id }
                if (prevU != null) deathFx.add(DeathFx(prevU.x.toFloat(), prevU.y.toFloat(), prevU.team, prevU.type, now))
            }
            snap.units.forEach { u ->
                val prevU = previous?.units?.find { it.id == u.id } ?: return@forEach
                // Only a positive loss spawns a number, so healing or unchanged hp shows nothing.
                val lost = prevU.hp - u.hp
                if (lost > 0) {
                    damageFx.add(DamageFx(u.x.toFloat(), u.y.toFloat(), lost, now, critical = lost >= 20))
                }
            }
        }
        lastSeenIds = currentIds
        // Pruning happens only when a snapshot arrives, so expired effects can stay in the lists
        // until then. The 700 and 900 ms cut-offs exceed the 650 and 850 ms spans used when
        // drawing, so an effect is never removed before it has faded out.
        deathFx.removeAll { now - it.bornAtMs > 700 }
        damageFx.removeAll { now - it.bornAtMs > 900 }
    }

    LaunchedEffect(moveOrderFx?.id) {
        val mf = moveOrderFx ?: return@LaunchedEffect
        // Skips an id that was already shown, so a recomposition that replays the same order adds
        // no second ripple.
        if (lastMoveFxId != null && mf.id == lastMoveFxId) return@LaunchedEffect
        lastMoveFxId = mf.id
        moveRipples.add(MoveRipple(mf.x.toFloat(), mf.y.toFloat(), System.currentTimeMillis()))
        val t = System.currentTimeMillis()
        // Drops ripples older than their 700 ms animation, but only when a new order arrives.
        moveRipples.removeAll { t - it.bornAtMs > 700 }
    }

    LaunchedEffect(godPowerFx?.id) {
        val fx = godPowerFx ?: return@LaunchedEffect
        // The same id guard as for move orders, so one cast produces one ring set and one shake.
        if (lastGodFxId != null && fx.id == lastGodFxId) return@LaunchedEffect
        lastGodFxId = fx.id
        val now = System.currentTimeMillis()
        godFx.add(GodPowerFx(fx.x.toFloat(), fx.y.toFloat(), fx.radius, now, fx.tier))
        // Shake lasts 420 ms. The draw code divides the remaining time by the same 420 to fade the
        // shake out.
        shakeUntilMs = now + 420
        // Rings animate over 1000 ms and are removed here once older than 1100 ms, when the next
        // cast arrives.
        godFx.removeAll { now - it.bornAtMs > 1100 }
    }

    // The tap handler is installed once and reads the latest values through these states.
    val latestSnap = rememberUpdatedState(snapshot)
    val latestAim = rememberUpdatedState(aimRadius)
    val latestTeam = rememberUpdatedState(myTeam)
    val latestOnTile = rememberUpdatedState(onTapTile)
    val latestOnUnit = rememberUpdatedState(onTapUnit)

    Canvas(
        modifier = modifier
            .fillMaxSize()
            .onSizeChanged { sizeState = it }
            .pointerInput(Unit) {
                // Inverts the draw layout. Example: on a 1080×1920 canvas with a 20×30 map, cell =
                // min(54, 64) = 54, ox = 0 and oy = 150. A tap at (100, 400) maps to tile
                // (floor(100/54), floor(250/54)) = (1, 4).
                detectTapGestures { offset ->
                    val snap = latestSnap.value ?: return@detectTapGestures
                    val team = latestTeam.value
                    val aim = latestAim.value
                    val size = sizeState
                    val cell = cellSize(size, snap.mapWidth, snap.mapHeight)
                    // cellSize returns 1f for an unmeasured canvas, so this guard stops
                    // hit-testing until a real size is known.
                    if (cell <= 0f || size.width <= 0) return@detectTapGestures
                    val ox = (size.width - snap.mapWidth * cell) / 2f
                    val oy = (size.height - snap.mapHeight * cell) / 2f
                    // floor is used instead of a plain toInt so that a tap just left of or above
                    // the map gives -1 and is rejected below, rather than truncating to tile 0.
                    val tx = floor((offset.x - ox) / cell).toInt()
                    val ty = floor((offset.y - oy) / cell).toInt()
                    if (tx !in 0 until snap.mapWidth || ty !in 0 until snap.mapHeight) return@detectTapGestures
                    val tile = Vec2i(tx, ty)

                    val tappedUnit = snap.units.filter { it.x == tx && it.y == ty }
                    // If both teams share the tapped tile, the enemy is reported first.
                    val enemy = tappedUnit.firstOrNull { it.team != team }
                    val mine = tappedUnit.firstOrNull { it.team == team }

                    when {
                        // While aiming, every tap goes to the tile callback even when it lands on
                        // a unit.
                        aim != null -> latestOnTile.value(tile)
                        enemy != null -> latestOnUnit.value(enemy)
                        mine != null -> latestOnUnit.value(mine)
                        else -> latestOnTile.value(tile)
                    }
                }
            },
    ) {
        frameMs // subscribe to redraw each frame for idle animations
        val now = System.currentTimeMillis()
        // Oscillates between 0 and 1 with a period of about 1131 ms (2π·180). Many glows and halos
        // below use it.
        val pulse = 0.5f + 0.5f * sin(now / 180.0).toFloat()

        // The backdrop is drawn before the null check, so it still shows while no snapshot exists.
        with(BattlefieldArt) { drawBackdrop(size.width, size.height, now) }

        val snap = snapshot ?: return@Canvas
        val cell = cellSize(IntSize(size.width.toInt(), size.height.toInt()), snap.mapWidth, snap.mapHeight)
        val mapPixelW = snap.mapWidth * cell
        val mapPixelH = snap.mapHeight * cell
        var ox = (size.width - mapPixelW) / 2f
        var oy = (size.height - mapPixelH) / 2f

        if (now < shakeUntilMs) {
            // k falls linearly from 1 to 0 over the shake window, scaling the offset from at most
            // 10 px horizontally and 8 px vertically down to nothing.
            val k = ((shakeUntilMs - now) / 420f).coerceIn(0f, 1f)
            ox += (sin(now / 18.0).toFloat() * 10f * k)
            oy += (cos(now / 15.0).toFloat() * 8f * k)
        }

        // 0 right after a snapshot arrives and 1 once 100 ms have passed; used to lerp unit
        // positions.
        val alpha = interpolateAlpha(lastSnapshotAtMs)

        drawRoundRect(
            color = Gold.copy(alpha = 0.12f),
            topLeft = Offset(ox - 3f, oy - 3f),
            size = Size(mapPixelW + 6f, mapPixelH + 6f),
            cornerRadius = CornerRadius(10f, 10f),
            style = Stroke(width = 2f),
        )

        drawImage(
            image = groundArt,
            srcOffset = IntOffset.Zero,
            srcSize = IntSize(groundArt.width, groundArt.height),
            dstOffset = IntOffset(ox.toInt(), oy.toInt()),
            dstSize = IntSize(mapPixelW.toInt().coerceAtLeast(1), mapPixelH.toInt().coerceAtLeast(1)),
            filterQuality = FilterQuality.Medium,
        )
        // Darkens the ground image slightly so tiles and units stand out against it.
        drawRect(
            color = Color(0xFF2A1810).copy(alpha = 0.18f),
            topLeft = Offset(ox, oy),
            size = Size(mapPixelW, mapPixelH),
        )

        for (y in 0 until snap.mapHeight) {
            for (x in 0 until snap.mapWidth) {
                // Tiles are stored row-major, so tile (x, y) sits at index y·mapWidth + x.
                val tile = snap.tiles[y * snap.mapWidth + x]
                with(BattlefieldArt) { drawTile(
                    tile, x, y, ox, oy, cell, snap.mapWidth, snap.mapHeight, pulse, showGrid,
                    photoGround = true,
                ) }
            }
        }

        for (n in snap.nexuses) {
            val cx = ox + n.x * cell + cell / 2f
            val cy = oy + n.y * cell + cell / 2f
            // Nexus hp is shown as a fraction of NEXUS_MAX_HP.
            val hpFrac = (n.hp / NEXUS_MAX_HP.toFloat()).coerceIn(0f, 1f)
            val tint = if (n.team == TeamId.BLUE) NexusBlue else NexusRed
            // The mandir spans 2.6 cells but never less than 24 px. Shifting it up by 0.72 of its
            // size puts its base near the nexus tile centre.
            val mandirSize = (cell * 2.6f).toInt().coerceAtLeast(24)
            val halo = cell * 1.15f
            drawCircle(
                color = tint.copy(alpha = 0.22f + 0.12f * pulse),
                radius = halo,
                center = Offset(cx, cy),
            )
            drawImage(
                image = mandirArt,
                srcOffset = IntOffset.Zero,
                srcSize = IntSize(mandirArt.width, mandirArt.height),
                dstOffset = IntOffset((cx - mandirSize / 2f).toInt(), (cy - mandirSize * 0.72f).toInt()),
                dstSize = IntSize(mandirSize, mandirSize),
                alpha = 0.95f,
                colorFilter = ColorFilter.tint(tint.copy(alpha = 0.28f), BlendMode.Modulate),
                filterQuality = FilterQuality.Medium,
            )
            val w = cell * 1.2f
            // The hp bar sits 1.35 cells above the nexus centre, above the mandir image.
            val barY = cy - cell * 1.35f
            drawRect(
                color = Color.Black.copy(alpha = 0.55f),
                topLeft = Offset(cx - w / 2f, barY),
                size = Size(w, cell * 0.1f),
            )
            drawRect(color = tint, topLeft = Offset(cx - w / 2f, barY), size = Size(w * hpFrac, cell * 0.1f))
        }

        if (aimRadius != null) {
            val cmx = ox + (snap.mapWidth * cell) / 2f
            val cmy = oy + (snap.mapHeight * cell) / 2f
            // The preview is always centred on the map, whatever tile the cast will hit. Adding
            // 0.5 lets the circle reach the outer edge of the last tile. Example: aimRadius 3 with
            // cell 54 gives rr = 189 px.
            val rr = cell * (aimRadius + 0.5f)
            drawCircle(
                color = Gold.copy(alpha = 0.08f + 0.06f * pulse),
                radius = rr,
                center = Offset(cmx, cmy),
            )
            drawCircle(
                color = Gold.copy(alpha = 0.55f),
                radius = rr,
                center = Offset(cmx, cmy),
                style = Stroke(width = 2.5f),
            )
            // Marks the four tiles one step in from each map corner.
            listOf(
                1 to 1,
                snap.mapWidth - 2 to 1,
                1 to snap.mapHeight - 2,
                snap.mapWidth - 2 to snap.mapHeight - 2,
            ).forEach { (cx, cy) ->
                drawCircle(
                    color = Gold.copy(alpha = 0.35f + 0.25f * pulse),
                    radius = cell * 0.18f,
                    center = Offset(ox + cx * cell + cell / 2f, oy + cy * cell + cell / 2f),
                )
            }
        }

        for (fx in godFx) {
            // age runs from 0 to 1 over 1000 ms. The radius grows from 0.4 to 1.55 times the cast
            // radius. Example: radius 2, cell 54 and age 0.5 give 54·2.5·0.975 ≈ 132 px.
            val age = ((now - fx.bornAtMs) / 1000f).coerceIn(0f, 1f)
            val radius = cell * (fx.radius + 0.5f) * (0.4f + age * 1.15f)
            val a = 1f - age
            val cx = ox + fx.x * cell + cell / 2f
            val cy = oy + fx.y * cell + cell / 2f
            val ringColor = when (fx.tier) {
                GodPowerTier.SPARK -> Color(0xFF7AD7FF)
                GodPowerTier.BLAST -> Color(0xFFFF8A3D)
                GodPowerTier.NOVA -> Color(0xFFE8D48B)
            }
            drawCircle(
                color = ringColor.copy(alpha = a * 0.28f),
                radius = radius,
                center = Offset(cx, cy),
            )
            drawCircle(
                color = ringColor.copy(alpha = a * 0.9f),
                radius = radius,
                center = Offset(cx, cy),
                style = Stroke(width = (5f * (1f - age * 0.4f))),
            )
            drawCircle(
                color = GodPowerGlow.copy(alpha = a * 0.45f),
                radius = radius * 0.55f,
                center = Offset(cx, cy),
                style = Stroke(width = 2.5f),
            )
            // SPARK gets 12 bolts; BLAST and NOVA get 8, and NOVA draws them thicker.
            val bolts = when (fx.tier) {
                GodPowerTier.SPARK -> 12
                GodPowerTier.BLAST -> 8
                GodPowerTier.NOVA -> 8
            }
            repeat(bolts) { i ->
                val ang = i * (2 * Math.PI / bolts) + age * 3.0
                // The length varies between 0.5 and 1.0 of the radius, so the bolts flicker
                // instead of forming a solid disc.
                val r1 = radius * (0.75f + 0.25f * sin(ang * 3 + age * 8).toFloat())
                val bx = cx + (cos(ang) * r1).toFloat()
                val by = cy + (sin(ang) * r1).toFloat()
                drawLine(
                    color = KillFlash.copy(alpha = a * 0.7f),
                    start = Offset(cx, cy),
                    end = Offset(bx, by),
                    strokeWidth = if (fx.tier == GodPowerTier.NOVA) 3.5f else 2.2f,
                )
            }
        }

        for (fx in deathFx) {
            // Death bursts play over 650 ms, shorter than the 700 ms prune cut-off.
            val age = ((now - fx.bornAtMs) / 650f).coerceIn(0f, 1f)
            val cx = ox + fx.x * cell + cell / 2f
            val cy = oy + fx.y * cell + cell / 2f
            val teamColor = when (fx.team) {
                TeamId.BLUE -> BlueTeam
                TeamId.RED -> RedTeam
                TeamId.NEUTRAL -> Color(0xFFC9A0FF)
            }
            drawCircle(
                color = KillFlash.copy(alpha = (1f - age) * 0.85f),
                radius = cell * (0.2f + 0.7f * age),
                center = Offset(cx, cy),
            )
            repeat(6) { i ->
                val ang = i * (Math.PI / 3)
                val dist = cell * (0.15f + 0.85f * age)
                drawCircle(
                    color = teamColor.copy(alpha = 1f - age),
                    radius = cell * 0.08f * (1f - age),
                    center = Offset(cx + cos(ang).toFloat() * dist, cy + sin(ang).toFloat() * dist),
                )
            }
        }

        val tNow = System.currentTimeMillis()
        // Iterates a copy of the state list.
        moveRipples.toList().forEach { mr ->
            val t = ((tNow - mr.bornAtMs) / 700f).coerceIn(0f, 1f)
            val cx = ox + mr.x * cell + cell / 2f
            val cy = oy + mr.y * cell + cell / 2f
            drawCircle(
                color = Gold.copy(alpha = 0.55f * (1f - t)),
                radius = cell * (0.25f + 0.9f * t),
                center = Offset(cx, cy),
                style = Stroke(width = 3f * (1f - t)),
            )
            drawCircle(
                color = Gold.copy(alpha = 0.25f * (1f - t)),
                radius = cell * 0.15f,
                center = Offset(cx, cy),
            )
        }

        for (u in snap.units) {
            val prevUnit = previous?.units?.find { it.id == u.id }
            // A unit missing from previous is drawn at its current tile with no interpolation.
            val ux = if (prevUnit != null) lerp(prevUnit.x.toFloat(), u.x.toFloat(), alpha) else u.x.toFloat()
            val uy = if (prevUnit != null) lerp(prevUnit.y.toFloat(), u.y.toFloat(), alpha) else u.y.toFloat()
            val cx = ox + ux * cell + cell / 2f
            val cy = oy + uy * cell + cell / 2f

            val base = when (u.team) {
                TeamId.BLUE -> BlueTeam
                TeamId.RED -> RedTeam
                TeamId.NEUTRAL -> Color(0xFF9B7BB8)
            }
            val ring = when {
                u.team == TeamId.NEUTRAL -> Color(0xFFE0C3FF)
                u.type == UnitType.MELEE -> MeleeAccent
                u.type == UnitType.RANGED -> RangedAccent
                u.type == UnitType.TANK -> TankAccent
                u.type == UnitType.HERO -> HeroAccent
                else -> TankAccent
            }

            // Adding the id to the phase keeps units from bobbing in unison. The amplitude is 3.5%
            // of a cell.
            val bob = sin((now / 160.0) + u.id).toFloat() * cell * 0.035f
            val drawCenter = Offset(cx, cy + bob)

            if (u.id in selectedUnitIds) {
                drawCircle(
                    color = Gold.copy(alpha = 0.4f + 0.3f * pulse),
                    radius = cell * 0.85f,
                    center = drawCenter,
                )
                drawCircle(
                    color = Gold.copy(alpha = 0.95f),
                    radius = cell * 0.85f,
                    center = drawCenter,
                    style = Stroke(width = 3.5f),
                )
                val arrowY = drawCenter.y - cell * (1.15f + 0.12f * pulse)
                val arrow = Path().apply {
                    moveTo(drawCenter.x, arrowY)
                    lineTo(drawCenter.x - cell * 0.22f, arrowY - cell * 0.28f)
                    lineTo(drawCenter.x + cell * 0.22f, arrowY - cell * 0.28f)
                    close()
                }
                drawPath(arrow, Gold)
                drawCircle(
                    color = Gold.copy(alpha = 0.35f),
                    radius = cell * 0.35f,
                    center = Offset(drawCenter.x, arrowY),
                )
            }

            // Spin is given in degrees, with a full turn every 4320 ms; each unit is offset by 20°
            // per id.
            val spin = (((now / 12.0) + u.id * 20) % 360.0).toFloat()
            with(BattlefieldArt) { drawUnitSprite(u.type, base, ring, drawCenter, cell, pulse, spin, u.team == TeamId.NEUTRAL) }

            // Chebyshev distance ≤ 1 counts all eight neighbouring tiles, including diagonals, as
            // contact with an enemy.
            val inMelee = snap.units.any { other ->
                other.id != u.id && other.team != u.team &&
                    max(abs(other.x - u.x), abs(other.y - u.y)) <= 1
            }
            // The contact glow is shown only on the viewer's own units.
            if (inMelee && u.team == myTeam) {
                val strength = 0.55f + 0.45f * pulse
                drawCircle(
                    color = KillFlash.copy(alpha = strength * 0.35f),
                    radius = cell * 0.22f,
                    center = drawCenter,
                )
            }
            if (u.stunTicks > 0) {
                drawCircle(
                    color = Gold.copy(alpha = 0.55f),
                    radius = cell * 0.42f,
                    center = drawCenter,
                    style = Stroke(width = 3f),
                )
            }
            // The fraction is clamped, so hp above maxHp still draws a full bar and negative hp an
            // empty one.
            val hpFrac = (u.hp.toFloat() / u.maxHp).coerceIn(0f, 1f)
            val w = cell * 0.95f
            val barY = drawCenter.y - cell * 0.78f
            drawRect(
                color = Color.Black.copy(alpha = 0.55f),
                topLeft = Offset(drawCenter.x - w / 2f, barY),
                size = Size(w, cell * 0.1f),
            )
            drawRect(
                color = if (u.team == myTeam) Gold else ring,
                topLeft = Offset(drawCenter.x - w / 2f, barY),
                size = Size(w * hpFrac, cell * 0.1f),
            )
        }

        // Floating damage numbers, drawn as native text
        val dmgPaint = Paint().apply {
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        for (fx in damageFx) {
            // Numbers rise 0.9 cell and fade out over 850 ms.
            val age = ((now - fx.bornAtMs) / 850f).coerceIn(0f, 1f)
            val cx = ox + fx.x * cell + cell / 2f
            val cy = oy + fx.y * cell + cell / 2f - cell * age * 0.9f
            val sizePx = if (fx.critical) cell * 0.55f else cell * 0.42f
            dmgPaint.textSize = sizePx
            // Converts the remaining life into an 8-bit alpha for the Android Paint colour.
            val a = ((1f - age) * 255).toInt().coerceIn(0, 255)
            dmgPaint.color = if (fx.critical) {
                android.graphics.Color.argb(a, 255, 230, 180)
            } else {
                android.graphics.Color.argb(a, 255, 255, 255)
            }
            val label = if (fx.critical) "-${fx.amount}!" else "-${fx.amount}"
            drawContext.canvas.nativeCanvas.drawText(label, cx, cy, dmgPaint)
            // During the first 35% of the animation (about 300 ms), a red copy is drawn 1.5 px
            // offset over the label, fading from alpha 200.
            if (age < 0.35f) {
                dmgPaint.color = android.graphics.Color.argb(
                    ((1f - age / 0.35f) * 200).toInt().coerceIn(0, 255),
                    255,
                    60,
                    50,
                )
                dmgPaint.textSize = cell * 0.4f
                drawContext.canvas.nativeCanvas.drawText("-${fx.amount}", cx + 1.5f, cy + 1.5f, dmgPaint)
            }
        }
    }
}

/**
 * Picks the largest square cell that fits the whole map in both directions. It returns 1f before
 * the canvas is measured.
 */
private fun cellSize(size: IntSize, mapW: Int, mapH: Int): Float {
    if (size.width == 0 || size.height == 0) return 1f
    return min(size.width / mapW.toFloat(), size.height / mapH.toFloat())
}

/**
 * Linear blend: t = 0 gives a and t = 1 gives b.
 */
private fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

private fun interpolateAlpha(lastSnapshotAtMs: Long): Float {
    // Negative elapsed time, for example a snapshot timestamp slightly ahead of the clock, is
    // clamped to 0. Example: 40 ms after the last snapshot the result is 0.4.
    val elapsed = (System.currentTimeMillis() - lastSnapshotAtMs).coerceAtLeast(0L)
    return (elapsed / 100f).coerceIn(0f, 1f)
}
