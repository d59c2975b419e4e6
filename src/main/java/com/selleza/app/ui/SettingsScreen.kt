/*
 * Stateless settings screen: every value arrives as a parameter and every change goes straight out
 * through its own callback, so nothing is stored or saved here. It lays out a scrolling column
 * with three switch rows, one chip per bot difficulty, and Back. SettingSwitch makes a whole row
 * into one toggle, and its Switch only shows the state, so each row has a single place that
 * handles input.
 */
package com.selleza.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selleza.app.ui.theme.Gold
import com.selleza.app.ui.theme.GoldSoft
import com.selleza.app.ui.theme.Navy
import com.selleza.app.ui.theme.NavyElevated
import com.selleza.app.ui.theme.Steel
import com.selleza.core.model.BotDifficulty

/** Settings: each control calls its own callback; MainActivity stores the values. */
@Composable
fun SettingsScreen(
    soundEnabled: Boolean,
    onSoundChange: (Boolean) -> Unit,
    manualControl: Boolean,
    onManualControlChange: (Boolean) -> Unit,
    botDifficulty: BotDifficulty,
    onBotDifficultyChange: (BotDifficulty) -> Unit,
    showGrid: Boolean,
    onShowGridChange: (Boolean) -> Unit,
    onBack: () -> Unit,
) {
    // The padding comes after verticalScroll, so it scrolls with the content rather than framing a
    // fixed viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Navy)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "Settings",
            color = Gold,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
        )
        // A null hint gives a one-line row.
        SettingSwitch("Sound", null, soundEnabled, onSoundChange)
        SettingSwitch(
            "Manual unit control",
            "Units wait for your orders; no waves or neutral camps spawn",
            manualControl,
            onManualControlChange,
        )
        SettingSwitch("Show grid", null, showGrid, onShowGridChange)
        Text("Bot difficulty", color = GoldSoft, style = MaterialTheme.typography.titleSmall)
        // Each chip takes an equal share of the width, and exactly one is marked selected: the one
        // equal to the current difficulty.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per BotDifficulty, as on Home.
            BotDifficulty.entries.forEach { difficulty ->
                FilterChip(
                    selected = botDifficulty == difficulty,
                    onClick = { onBotDifficultyChange(difficulty) },
                    label = { Text(difficulty.displayName) },
                    modifier = Modifier.weight(1f),
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = Gold,
                        selectedLabelColor = Navy,
                        containerColor = NavyElevated,
                        labelColor = GoldSoft,
                    ),
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // Back only calls onBack; each value has already gone out through its callback when it
        // changed.
        PrimaryButton("Back", Modifier.fillMaxWidth(), onBack)
    }
}

/** The whole row toggles, so its label and the switch are one control. */
@Composable
private fun SettingSwitch(label: String, hint: String?, checked: Boolean, onChange: (Boolean) -> Unit) {
    // toggleable calls onChange with the opposite of checked on a tap anywhere in the row, and
    // merges the row's texts into the node that carries the click, so a click by label text
    // reaches it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(NavyElevated, MaterialTheme.shapes.medium)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onChange)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight pushes the switch to the end of the row, whatever the label length.
        Column(Modifier.weight(1f)) {
            Text(label, color = GoldSoft, fontWeight = FontWeight.SemiBold)
            if (hint != null) Text(hint, color = Steel, style = MaterialTheme.typography.labelSmall)
        }
        // With onCheckedChange null the Switch only shows state; the row alone handles the tap, so
        // one tap never toggles twice.
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Navy,
                checkedTrackColor = Gold,
                uncheckedThumbColor = Steel,
                uncheckedTrackColor = Navy,
            ),
        )
    }
}
