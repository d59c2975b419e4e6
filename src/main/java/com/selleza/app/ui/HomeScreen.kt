/*
 * Draws the game's start screen: a slowly zooming background image under a darkening gradient, a
 * scrolling column of match, practice and invite-code controls, a static how-to-play guide, and a
 * Settings button layered on top. HomeScreen keeps only the typed invite code as its own state.
 * Everything else it shows, such as status, error, the chosen difficulty and the manual-control
 * flag, arrives as parameters, and every action leaves through a callback. The private helpers
 * below draw the guide, its icons and the unit cost rows, while PrimaryButton and fieldColors give
 * the controls a shared look.
 */
package com.selleza.app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

import com.selleza.app.R
import com.selleza.app.ui.theme.Gold
import com.selleza.app.ui.theme.GoldSoft
import com.selleza.app.ui.theme.MeleeAccent
import com.selleza.app.ui.theme.Navy
import com.selleza.app.ui.theme.NavyElevated
import com.selleza.app.ui.theme.RangedAccent
import com.selleza.app.ui.theme.HeroAccent
import com.selleza.app.ui.theme.Steel
import com.selleza.app.ui.theme.TankAccent
import com.selleza.core.model.BotDifficulty
import com.selleza.core.model.ENERGY_MAX
import com.selleza.core.model.UnitType

@Composable
fun HomeScreen(
    status: String,
    error: String?,
    botDifficulty: BotDifficulty,
    onBotDifficultyChange: (BotDifficulty) -> Unit,
    manualControl: Boolean,
    onQuickMatch: () -> Unit,
    onCreateRoom: () -> Unit,
    onCreateVsBot: () -> Unit,
    onJoinRoom: (String) -> Unit,
    onOpenSettings: () -> Unit,
    onUiTap: () -> Unit = {}
) {
    // Plain remember keeps the code only while HomeScreen stays in composition. Each edit is
    // uppercased as it is typed, but trimming waits for the Join tap.
    var roomCode by remember { mutableStateOf("") }
    // One infinite transition drives the background zoom: the scale runs from 1.05 to 1.12 over 14
    // seconds, and RepeatMode.Reverse sends it back again, so a full cycle lasts 28 seconds.
    val drift = rememberInfiniteTransition(label = "heroDrift")
    val scale by drift.animateFloat(
        initialValue = 1.05f,
        targetValue = 1.12f,
        animationSpec = infiniteRepeatable(
            tween(durationMillis = 14_000, easing = LinearEasing),
            RepeatMode.Reverse
        ),
        label = "heroScale"
    )

    // Box children are stacked in order, so the image is drawn first, the gradient over it, then
    // the scrolling column, and the Settings button last.
    Box(Modifier.fillMaxSize()) {
        // The scale never drops below 1.05, so together with Crop the zoomed image always
        // overfills the screen and no edge shows at either end of the cycle.
        Image(
            painter = painterResource(R.drawable.astra_wars_hero),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // scale is read inside the graphicsLayer block, not during composition, so
                    // each animation frame only updates the layer instead of recomposing
                    // HomeScreen.
                    scaleX = scale
                    scaleY = scale
                },
            contentScale = ContentScale.Crop
        )
        // The scrim's alpha rises from 0.35 at the top to 0.92 at the bottom, so the image is
        // darkest behind the buttons and guide lower down.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        listOf(
                            Navy.copy(alpha = 0.35f),
                            Navy.copy(alpha = 0.55f),
                            Navy.copy(alpha = 0.92f)
                        )
                    )
                )
        )
        // The system-bar paddings come before verticalScroll, so the insets stay fixed outside the
        // scroll area. The padding after it applies inside the scrolled content, which means it
        // scrolls with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(28.dp))
            Text(
                "ASTRA WARS",
                color = Gold,
                fontSize = 44.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif,
                letterSpacing = 5.sp,
                textAlign = TextAlign.Center
            )
            Text(
                "Command the lanes. Shatter the crystal.",
                color = GoldSoft.copy(alpha = 0.9f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "Gadadari · Dhanurdhari · Rath  ·  God Powers I–III",
                color = Steel,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelMedium
            )
            Spacer(Modifier.height(22.dp))
            PrimaryButton("Quick Match", modifier = Modifier.fillMaxWidth(), onClick = onQuickMatch)
            Spacer(Modifier.height(8.dp))
            PrimaryButton("Create Room", modifier = Modifier.fillMaxWidth(), onClick = onCreateRoom)
            Spacer(Modifier.height(16.dp))
            Text("Practice vs Bot", modifier = Modifier.fillMaxWidth(), color = GoldSoft, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // There is one chip per BotDifficulty entry, and weight(1f) splits the row equally
                // however many entries there are. A chip only reports the tap: the highlight
                // changes only when the caller passes a new botDifficulty back in.
                BotDifficulty.entries.forEach { difficulty ->
                    val selected = botDifficulty == difficulty
                    // Chip taps call onUiTap before the change callback. The PrimaryButtons on
                    // this screen call their callbacks directly and never call onUiTap.
                    FilterChip(
                        selected = selected,
                        onClick = {
                            onUiTap()
                            onBotDifficultyChange(difficulty)
                        },
                        label = { Text(difficulty.displayName) },
                        modifier = Modifier.weight(1f),
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = Gold,
                            selectedLabelColor = Navy,
                            containerColor = NavyElevated.copy(alpha = 0.85f),
                            labelColor = GoldSoft
                        )
                    )
                }
            }
            // This line only describes the manualControl flag; the setting itself is changed
            // elsewhere through onOpenSettings.
            Text(
                if (manualControl) {
                    "Manual control ON (Settings) — units wait for your orders"
                } else {
                    "Auto lanes ON — turn on Manual control in Settings to slow the pace"
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp, bottom = 8.dp),
                color = Steel,
                style = MaterialTheme.typography.labelSmall
            )
            // The label uses the current botDifficulty. The tap itself passes nothing, so the
            // caller must read the difficulty from its own state.
            PrimaryButton(
                "Start Practice (${botDifficulty.displayName})",
                modifier = Modifier.fillMaxWidth(),
                onClick = onCreateVsBot
            )
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = roomCode,
                onValueChange = { roomCode = it.uppercase() },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Invite code") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                singleLine = true,
                colors = fieldColors()
            )
            Spacer(Modifier.height(8.dp))
            // The code is trimmed here, so surrounding spaces never reach onJoinRoom. A blank
            // field is still passed on as an empty string, with no check on this screen.
            PrimaryButton("Join Room", modifier = Modifier.fillMaxWidth(), onClick = { onJoinRoom(roomCode.trim()) })
            Spacer(Modifier.height(16.dp))
            Text(status, color = GoldSoft)
            // The error line appears only when error is non-null, while status is always shown,
            // even when it is empty.
            if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
            Spacer(Modifier.height(28.dp))
            HowToPlayGuide()
            Spacer(Modifier.height(32.dp))
        }
        // zIndex(2f) keeps the button above the full-screen scrolling column even if the children
        // are reordered, so taps in the top-end corner reach it rather than the column.
        TextButton(
            onClick = {
                onUiTap()
                onOpenSettings()
            },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(4.dp)
                .zIndex(2f)
        ) {
            Text("Settings", color = Gold, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Shows a fixed rules card in the scroll column. The crystal HP, starting energy, maximum and
 * regeneration figures are literal strings and do not follow the model. Only the cost rows read
 * live values from UnitType.
 */
@Composable
private fun HowToPlayGuide() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.42f), RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(
            "How to win",
            color = Gold,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            CrystalIcon()
            Spacer(Modifier.width(12.dp))
            Text(
                "Destroy the enemy nexus crystal (500 HP). Your blue crystal is west; theirs is east. First crystal to 0 HP loses.",
                color = GoldSoft,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        Text(
            "Energy & summoning",
            color = Gold,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif
        )
        Text(
            "You start with 50 energy (max 100). It regenerates +1 every tick (~10 per second). " +
                "Summoning spends energy — buttons light up when you can afford them.",
            color = GoldSoft,
            style = MaterialTheme.typography.bodyMedium
        )
        // The rows below pair each UnitType with its accent colour and a literal blurb. Their
        // order sets the order on screen.
        EnergyDemoBar()
        UnitCostRow(UnitType.MELEE, MeleeAccent, "Mace fighter — cheap lane pressure")
        UnitCostRow(UnitType.RANGED, RangedAccent, "Bow — poke from behind the front")
        UnitCostRow(UnitType.TANK, TankAccent, "Chariot — soaks damage and anchors")
        UnitCostRow(UnitType.HERO, HeroAccent, "Maharathi — leap strike (cap 1)")
        Text(
            "Controls",
            color = Gold,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif
        )
        Text(
            "1) Summon a unit  ·  2) Tap your unit to select  ·  3) Tap a map tile to move  " +
                "·  4) Tap an enemy to attack  ·  5) Aim God Power I–III on the map",
            color = GoldSoft,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            "Tip: turn on Manual unit control in Settings so nothing auto-runs while you learn.",
            color = Steel,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Draws three filled circles sharing one centre, with radii of 0.42, 0.28 and 0.12 of the smaller
 * canvas side, and then a 2.5 px gold outline at the outer radius. For example, a 112 px canvas
 * gives radii of about 47, 31 and 13 px.
 */
@Composable
private fun CrystalIcon() {
    Canvas(Modifier.size(56.dp)) {
        val c = Offset(size.width / 2f, size.height / 2f)
        drawCircle(Color(0xFF1B3A5C), size.minDimension * 0.42f, c)
        drawCircle(Color(0xFF5CE1FF), size.minDimension * 0.28f, c)
        drawCircle(Gold.copy(alpha = 0.85f), size.minDimension * 0.12f, c)
        // The stroke is centred on the 0.42 radius, so half of it falls outside the fill but still
        // well inside the canvas half-width of 0.5.
        drawCircle(Gold, size.minDimension * 0.42f, c, style = Stroke(2.5f))
    }
}

/**
 * Draws a static example. The 0.5 progress and the "50 / 100" label are separate literals, so
 * changing one does not change the other.
 */
@Composable
private fun EnergyDemoBar() {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text("Energy example", color = Steel, style = MaterialTheme.typography.labelSmall)
            Text("50 / 100", color = Gold, style = MaterialTheme.typography.labelSmall)
        }
        Spacer(Modifier.height(4.dp))
        LinearProgressIndicator(
            progress = { 0.5f },
            modifier = Modifier
                .fillMaxWidth()
                .height(10.dp),
            color = Gold,
            trackColor = NavyElevated,
            strokeCap = StrokeCap.Round
        )
    }
}

/**
 * Shows one unit's name, blurb, cost in energy and a bar scaled to that cost. For example, a cost
 * that is a quarter of ENERGY_MAX fills a quarter of the track.
 */
@Composable
private fun UnitCostRow(type: UnitType, accent: Color, blurb: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(NavyElevated.copy(alpha = 0.7f), RoundedCornerShape(12.dp))
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        UnitBadge(type, accent)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(type.displayName, color = accent, fontWeight = FontWeight.SemiBold)
            Text(blurb, color = Steel, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.height(4.dp))
            // ENERGY_MAX is converted to Float so the division keeps its fraction. With two
            // integers, any cost below the maximum would truncate to 0.
            LinearProgressIndicator(
                progress = { type.energyCost / ENERGY_MAX.toFloat() },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp),
                color = accent,
                trackColor = Navy,
                strokeCap = StrokeCap.Round
            )
        }
        Spacer(Modifier.width(8.dp))
        Text(
            "${type.energyCost}E",
            color = Gold,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

/**
 * The canvas size is in dp, but the offsets and the fixed sizes below are raw pixels, so the
 * shapes take up a different share of the badge on different screen densities. Later draw calls
 * paint over earlier ones, and adding a UnitType entry means adding a branch here.
 */
@Composable
private fun UnitBadge(type: UnitType, accent: Color) {
    Canvas(Modifier.size(44.dp)) {
        val c = Offset(size.width / 2f, size.height / 2f)
        when (type) {
            UnitType.MELEE -> {
                // This accent circle is drawn before the body circle, so the body covers part of
                // it. The last circle is drawn after the body and stays on top.
                drawCircle(accent, size.minDimension * 0.22f, c + Offset(10f, -6f))
                drawCircle(Color(0xFF3D5A80), size.minDimension * 0.28f, c)
                drawCircle(accent.copy(alpha = 0.8f), size.minDimension * 0.18f, c + Offset(-12f, 4f))
            }
            UnitType.RANGED -> {
                // The 28×32 oval box starts 4 px left of centre, so the oval is centred 10 px
                // right of c. Sweeping 140° from -70° draws its right-hand side, as a curve
                // bulging to the right beside the body circle.
                drawArc(accent, -70f, 140f, false, topLeft = Offset(c.x - 4f, c.y - 16f), size = Size(28f, 32f), style = Stroke(3f, cap = StrokeCap.Round))
                drawCircle(Color(0xFF3D5A80), size.minDimension * 0.22f, c)
            }
            UnitType.TANK -> {
                // The two wheels of radius 7 sit 10 px below centre and reach from 3 to 17 px
                // below it. The 16 px body, drawn after them, spans 8 px either side of centre, so
                // it covers their upper parts.
                drawCircle(Color(0xFF2A1A0A), 7f, c + Offset(-10f, 10f))
                drawCircle(Color(0xFF2A1A0A), 7f, c + Offset(10f, 10f))
                drawRoundRect(accent, topLeft = Offset(c.x - 14f, c.y - 8f), size = Size(28f, 16f))
            }
            UnitType.HERO -> {
                // This translucent halo is drawn first so the body and the two slanted strokes sit
                // on top of it. The strokes rise toward each other but stop 8 px apart.
                drawCircle(accent.copy(alpha = 0.35f), size.minDimension * 0.38f, c)
                drawCircle(Color(0xFF3D5A80), size.minDimension * 0.24f, c)
                drawLine(accent, c + Offset(-12f, 8f), c + Offset(-4f, -10f), 3f)
                drawLine(Gold, c + Offset(4f, -10f), c + Offset(12f, 8f), 3f)
            }
        }
    }
}

/**
 * The 48 dp height is added after the caller's modifier, so it overrides any height the caller
 * sets, while width and other modifiers pass through.
 */
@Composable
internal fun PrimaryButton(label: String, modifier: Modifier, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Gold, contentColor = Navy)
    ) { Text(label, fontWeight = FontWeight.SemiBold) }
}

@Composable
private fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = GoldSoft,
    unfocusedTextColor = GoldSoft,
    focusedContainerColor = Color.Black.copy(alpha = 0.35f),
    unfocusedContainerColor = Color.Black.copy(alpha = 0.28f),
    focusedBorderColor = Gold,
    unfocusedBorderColor = Steel.copy(alpha = 0.7f),
    focusedLabelColor = Gold,
    unfocusedLabelColor = Steel,
    cursorColor = Gold
)
