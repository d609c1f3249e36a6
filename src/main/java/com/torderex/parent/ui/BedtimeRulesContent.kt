/*
 * Shows the bedtime settings for a family policy: a header with the current time window and an
 * on/off switch, then start and end sliders measured in minutes of the day, then a save button.
 * Dragging a slider changes only local state. When a drag ends, both slider values go to the view
 * model through setBedtime. The button calls saveBedtime on its own.
 */
package com.torderex.parent.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.torderex.parent.ParentViewModel
import com.torderex.policy.DayClock
import com.torderex.policy.FamilyPolicy

@Composable
internal fun BedtimeRulesContent(
    policy: FamilyPolicy,
    viewModel: ParentViewModel,
) {
    // This is read once per composition, and the switch shows the stored value rather than local
    // state, so it flips only after a changed policy is passed in.
    val bedtimeEnabled = policy.bedtimeEnabled
    // Slider positions in minutes of the day, reset whenever the stored policy changes
    val bedtimeStart = remember(policy.bedtimeStartMinute) { mutableFloatStateOf(policy.bedtimeStartMinute.toFloat()) }
    val bedtimeEnd = remember(policy.bedtimeEndMinute) { mutableFloatStateOf(policy.bedtimeEndMinute.toFloat()) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Yatma saati", fontWeight = FontWeight.SemiBold)
            // The label reads the live slider floats, so it follows a drag before anything is
            // sent, and toInt truncates, so 600.7 shows as minute 600.
            Text(
                text = "${DayClock.formatMinute(bedtimeStart.floatValue.toInt())} – ${DayClock.formatMinute(bedtimeEnd.floatValue.toInt())}",
                color = muted,
            )
        }
        Switch(bedtimeEnabled, viewModel::setBedtimeEnabled)
    }
    Text("Başlangıç", color = muted, style = MaterialTheme.typography.bodySmall)
    // The range 0..1439 covers every minute from 00:00 to 23:59 (24 × 60 − 1). Ending a drag on
    // either slider sends both values, so it also resends the other slider's current position.
    Slider(
        value = bedtimeStart.floatValue,
        onValueChange = { bedtimeStart.floatValue = it },
        valueRange = 0f..1439f,
        onValueChangeFinished = {
            viewModel.setBedtime(bedtimeStart.floatValue.toInt(), bedtimeEnd.floatValue.toInt())
        },
    )
    Text("Bitiş", color = muted, style = MaterialTheme.typography.bodySmall)
    Slider(
        value = bedtimeEnd.floatValue,
        onValueChange = { bedtimeEnd.floatValue = it },
        valueRange = 0f..1439f,
        onValueChangeFinished = {
            viewModel.setBedtime(bedtimeStart.floatValue.toInt(), bedtimeEnd.floatValue.toInt())
        },
    )
    OutlinedButton(onClick = viewModel::saveBedtime, Modifier.fillMaxWidth()) {
        Text("Yatma saatini kaydet")
    }
}
