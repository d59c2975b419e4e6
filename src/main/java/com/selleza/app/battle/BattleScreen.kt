/*
 * Draws one battle from the connection's latest snapshot and turns map taps and button presses
 * into PlayerIntents passed to onIntent, each paired with a GameSfx call. The only local state is
 * the selected unit id, the armed god-power tier and two one-shot effect events, all remembered
 * across recompositions. A LaunchedEffect keyed on the snapshot tick compares each snapshot with
 * connection.previousSnapshot to play match-start, hit and death sounds, and a second effect keyed
 * on the winner plays the result. The layout is a header, then the map with the result overlay on
 * top of it, then the energy, summon and god-power controls.
 */
package com.selleza.app.battle

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selleza.app.audio.GameSfx
import com.selleza.app.net.ConnectionState
import com.selleza.app.ui.theme.Gold
import com.selleza.app.ui.theme.GoldSoft
import com.selleza.app.ui.theme.Navy
import com.selleza.app.ui.theme.NavyElevated
import com.selleza.app.ui.theme.RedTeam
import com.selleza.app.ui.theme.Steel
import com.selleza.core.model.ENERGY_MAX
import com.selleza.core.model.GodPowerTier
import com.selleza.core.model.PlayerId
import com.selleza.core.model.UnitType
import com.selleza.core.model.team
import com.selleza.core.net.PlayerIntent

/**
 * The battle: status, map, summons and god powers, and the result. Taps become [PlayerIntent]s;
 * the snapshots that come back drive the map and the sounds.
 */
@Composable
fun BattleScreen(
    connection: ConnectionState,
    sfx: GameSfx,
    onIntent: (PlayerIntent) -> Unit,
    onRematch: () -> Unit,
    onLeave: () -> Unit,
    showGrid: Boolean,
) {
    // Null until the first snapshot arrives; everything below the header row depends on it.
    val snapshot = connection.snapshot
    // With no player id yet, the screen acts as P1 and takes P1's team.
    val myId = connection.playerId ?: PlayerId.P1
    val myTeam = myId.team()
    // Only a candidate selection: it is checked against every snapshot before use, so a stale id
    // is harmless.
    var selectedId by remember { mutableStateOf<Int?>(null) }
    // Non-null means the next map tap casts this tier instead of moving a unit.
    var armedTier by remember { mutableStateOf<GodPowerTier?>(null) }
    // Each effect event takes a fresh id from nextFxId, so two orders to the same tile still give
    // events that differ.
    var moveFx by remember { mutableStateOf<MoveOrderFx?>(null) }
    var godFx by remember { mutableStateOf<GodPowerFxEvent?>(null) }
    var nextFxId by remember { mutableLongStateOf(1L) }
    // A plain array inside remember, not Compose state: the effect can write it without causing a
    // recomposition, and it keeps its value across recompositions.
    val seenTick = remember { intArrayOf(-1) }

    // Sounds follow the snapshots: a new match (no tick seen here yet, or the tick went back), hp
    // lost, and units gone.
    LaunchedEffect(snapshot?.tick) {
        val snap = snapshot ?: return@LaunchedEffect
        // Reads the last tick and stores the new one in one step, so the checks below compare
        // against the previous value.
        val seen = seenTick[0].also { seenTick[0] = snap.tick }
        // Example: last seen tick 120, new snapshot at tick 3, so a rematch began; the first
        // snapshot ever (seen -1) counts the same way.
        if (seen < 0 || snap.tick < seen) {
            // Unit ids start again in a new match, so nothing stays selected or armed.
            selectedId = null
            armedTier = null
            sfx.matchStart()
            return@LaunchedEffect
        }
        // Hit and death sounds need both snapshots; with no previous snapshot this tick stays
        // silent.
        val prev = connection.previousSnapshot ?: return@LaunchedEffect
        val before = prev.units.associateBy { it.id }
        // A unit missing from the old snapshot counts as hp 0, so a fresh summon never sounds as a
        // hit. Example: hp 40 before and 32 now plays hit().
        if (snap.units.any { u -> (before[u.id]?.hp ?: 0) > u.hp }) sfx.hit()
        // Any unit id that is absent from the new snapshot plays death() once for this tick,
        // however many units went.
        if (prev.units.any { p -> snap.units.none { it.id == p.id } }) sfx.death()
    }
    // Runs only when the winner changes; a null winner, as after a rematch, plays nothing.
    LaunchedEffect(connection.winner) {
        val winner = connection.winner ?: return@LaunchedEffect
        // The winner is a string compared with the enum name of this player's team.
        if (winner == myTeam.name) sfx.victory() else sfx.defeat()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Navy)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // Header row: status text on the left, Leave on the right.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(connection.status, color = GoldSoft, style = MaterialTheme.typography.bodyMedium)
                val code = connection.roomCode
                // The room code is shown only for non-local rooms whose status text does not
                // already contain it, so it never appears twice.
                if (code != null && code != "LOCAL" && code !in connection.status) {
                    Text("Room $code", color = Steel, style = MaterialTheme.typography.labelSmall)
                }
                // Shown on every recomposition while the connection carries an error.
                if (connection.error != null) Text(connection.error, color = MaterialTheme.colorScheme.error)
            }
            TextButton(onClick = onLeave) { Text("Leave", color = Gold, fontWeight = FontWeight.SemiBold) }
        }
        // Before the first snapshot there is nothing to show but the status and Leave.
        if (snapshot == null) return@Column

        // If this player is absent from the snapshot, energy and charge read 0, and god powers
        // stay disabled because a null cooldown is not 0.
        val me = snapshot.players.firstOrNull { it.id == myId }
        val energy = me?.energy ?: 0
        val charge = me?.godPowerCharge ?: 0
        // A selection ends when the unit is gone.
        val selected = selectedId?.takeIf { id -> snapshot.units.any { it.id == id && it.team == myTeam } }

        // weight(1f) gives the map all the height that the header and the controls leave.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            GameCanvas(
                snapshot = snapshot,
                previous = connection.previousSnapshot,
                lastSnapshotAtMs = connection.lastSnapshotAtMs,
                selectedUnitIds = setOfNotNull(selected),
                myTeam = myTeam,
                godPowerFx = godFx,
                moveOrderFx = moveFx,
                onTapTile = { tile ->
                    val tier = armedTier
                    if (tier != null) {
                        // An armed god power is cast where the map is tapped, then disarmed.
                        onIntent(PlayerIntent.GodPower(myId, tile, tier))
                        // Replaces any earlier god-power effect; the radius comes from the tier,
                        // as for the aim circle.
                        godFx = GodPowerFxEvent(nextFxId++, tile.x, tile.y, tier.radius, tier)
                        sfx.godPower(tier)
                        // Disarming here means one arming casts once; a second cast needs another
                        // button tap.
                        armedTier = null
                    } else if (selected != null) {
                        // A map tap with nothing armed and no valid selection does nothing.
                        onIntent(PlayerIntent.Move(myId, selected, tile))
                        moveFx = MoveOrderFx(nextFxId++, tile.x, tile.y)
                        sfx.move()
                    }
                },
                onTapUnit = { unit ->
                    if (unit.team == myTeam) {
                        // The selection is kept here for drawing and also sent as an intent, so
                        // the match records it as well.
                        selectedId = unit.id
                        onIntent(PlayerIntent.Select(myId, unit.id))
                        sfx.select()
                    } else if (selected != null) {
                        // Tapping an enemy without a selection does nothing; an attack uses the
                        // move sound.
                        onIntent(PlayerIntent.Attack(myId, selected, unit.id))
                        sfx.move()
                    }
                },
                modifier = Modifier.testTag("battlefield"),
                aimRadius = armedTier?.radius,
                showGrid = showGrid,
            )
            // Drawn after the canvas in the same Box, so the overlay covers the map and takes its
            // taps.
            if (connection.winner != null) {
                MatchResult(connection.winner == myTeam.name, connection.telemetry, onRematch, onLeave)
            }
        }

        Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
            Text("Energy $energy / $ENERGY_MAX · Charge $charge", color = Gold, style = MaterialTheme.typography.labelMedium)
            // The fill is energy over ENERGY_MAX, so energy at half of ENERGY_MAX fills half the
            // bar.
            LinearProgressIndicator(
                progress = { energy / ENERGY_MAX.toFloat() },
                modifier = Modifier.fillMaxWidth().height(6.dp).padding(vertical = 1.dp),
                color = Gold,
                trackColor = NavyElevated,
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // One button per UnitType, labelled with name and cost (as in "Gadadari 30") and
                // enabled only when energy covers the cost.
                UnitType.entries.forEach { type ->
                    BattleButton("${type.displayName} ${type.energyCost}", energy >= type.energyCost, false) {
                        onIntent(PlayerIntent.Summon(myId, type))
                        sfx.summon()
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                GodPowerTier.entries.forEach { tier ->
                    // A tap arms the tier (the map shows its radius); a second tap disarms it. A
                    // tier is usable with its charge once the cooldown of the last cast has run out.
                    BattleButton(tier.label, charge >= tier.killsRequired && me?.godPowerCd == 0, armedTier == tier) {
                        // Tapping the armed tier clears it; tapping another tier switches straight
                        // to that one.
                        armedTier = if (armedTier == tier) null else tier
                    }
                }
            }
        }
    }
}

/**
 * Equal-width action button for a row, through the RowScope weight; an armed button turns red, and
 * a disabled one takes the muted colours.
 */
@Composable
private fun RowScope.BattleButton(
    label: String,
    enabled: Boolean,
    armed: Boolean,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.weight(1f),
        shape = RoundedCornerShape(10.dp),
        contentPadding = ButtonDefaults.TextButtonContentPadding,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (armed) RedTeam else Gold,
            contentColor = Navy,
            disabledContainerColor = NavyElevated,
            disabledContentColor = Steel,
        ),
    ) { Text(label, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, lineHeight = 12.sp) }
}

/**
 * Dims the whole map area and centres a card with the Victory or Defeat title, the telemetry line
 * when there is one, and Rematch and Leave.
 */
@Composable
private fun MatchResult(victory: Boolean, telemetry: String?, onRematch: () -> Unit, onLeave: () -> Unit) {
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier
                .padding(24.dp)
                .background(NavyElevated, RoundedCornerShape(16.dp))
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                if (victory) "Victory" else "Defeat",
                color = if (victory) Gold else RedTeam,
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif,
            )
            if (telemetry != null) Text(telemetry, color = GoldSoft, style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(
                    onClick = onRematch,
                    colors = ButtonDefaults.buttonColors(containerColor = Gold, contentColor = Navy),
                ) { Text("Rematch", fontWeight = FontWeight.SemiBold) }
                TextButton(onClick = onLeave) { Text("Leave", color = Gold) }
            }
        }
    }
}
