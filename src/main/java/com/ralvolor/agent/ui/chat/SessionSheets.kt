/*
 * Bottom sheets that act on one tagged session: one renames its title, and one starts or stops a
 * repeating automation on it. Each sheet keeps its form values in remembered Compose state. Its
 * button launches a coroutine that calls SessionStore. On success it calls SessionStore.refresh
 * and then onDismiss; on failure the sheet stays open and shows a short message. AutomationSheet
 * reads SessionStore.automations as state and shows either a read-only summary or a creation form,
 * depending on whether the map holds an entry for this session id. The private pickers, the
 * stepper, the info rows and SheetTextField are the building blocks these sheets share.
 */
package com.ralvolor.agent.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvolor.agent.R
import com.ralvolor.agent.data.AutomationCadence
import com.ralvolor.agent.data.SessionStore
import com.ralvolor.agent.data.TaggedSession
import com.ralvolor.agent.ui.PrimaryButton
import com.ralvolor.agent.ui.theme.IMakeColors

import kotlinx.coroutines.launch

/** Rename sheet for the session's display title. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RenameSheet(tagged: TaggedSession, onDismiss: () -> Unit) {
    // The scope belongs to this composition, so a save still running when the sheet leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Seeded once from displayTitle; remember has no key here, so a new tagged value on a later
    // recomposition does not reset what the user typed.
    var title by remember { mutableStateOf(tagged.session.displayTitle) }
    var saving by remember { mutableStateOf(false) }
    // The error field has three states: null means nothing has been tried yet, an empty string
    // means the last call succeeded, and any other text is a failure message shown above the
    // button.
    var error by remember { mutableStateOf<String?>(null) }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = IMakeColors.background) {
        Column(
            modifier = Modifier.navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start,
        ) {
            Text(stringResource(R.string.rename_title), color = IMakeColors.textPrimary,
                fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Text(tagged.entry.label, color = IMakeColors.textSecondary, fontSize = 12.sp)
            // The field is controlled, so every keystroke writes back into title and recomposes
            // the sheet.
            SheetTextField(title, { title = it }, stringResource(R.string.rename_placeholder))
            error?.let { Text(it, color = IMakeColors.failed, fontSize = 12.sp) }
            // The button is disabled while the title is blank, so the trimmed value passed to
            // rename is never empty.
            PrimaryButton(
                label = stringResource(R.string.action_save),
                enabled = title.isNotBlank(), loading = saving,
                onClick = {
                    scope.launch {
                        saving = true
                        // rename signals success with a non-null result; a null result becomes the
                        // failure message.
                        error = if (SessionStore.rename(tagged.session.id, title.trim()) != null)
                            "" else "rename failed"
                        saving = false
                        // Refresh is called before onDismiss. On failure neither runs, and the
                        // typed title stays in place for a retry.
                        if (error.isNullOrEmpty()) {
                            SessionStore.refresh()
                            onDismiss()
                        }
                    }
                },
            )
        }
    }
}

/**
 * Automation sheet — start a repeating loop on this session: goal, cadence and an
 * optional run limit. Already-active → a read-only summary with a Stop button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AutomationSheet(tagged: TaggedSession, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Because the map is collected as state, existing is recomputed on each recomposition. The
    // sheet therefore flips between summary and form whenever this id's entry appears in or
    // disappears from the map.
    val automations by SessionStore.automations.collectAsState()
    val existing = automations[tagged.session.id]

    // Form defaults: an empty goal, the MIN15 preset, a run limit switched on, and 24 runs.
    var goal by remember { mutableStateOf("") }
    var cadence by remember { mutableStateOf(AutomationCadence.MIN15) }
    var limitRuns by remember { mutableStateOf(true) }
    var maxRuns by remember { mutableIntStateOf(24) }
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = IMakeColors.background) {
        Column(
            modifier = Modifier.navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start,
        ) {
            // The title resource follows the same existing-or-not choice as the body below it.
            Text(
                stringResource(if (existing != null) R.string.automation_title_active
                else R.string.automation_title_new),
                color = IMakeColors.textPrimary, fontSize = 19.sp, fontWeight = FontWeight.Bold,
            )

            if (existing != null) {
                InfoRow(stringResource(R.string.automation_session), tagged.session.displayTitle)
                // fromRrule returns null for a rule it cannot map, and in that case the cadence
                // row is left out.
                AutomationCadence.fromRrule(existing.rrule)?.let {
                    InfoRow(stringResource(R.string.automation_cadence), it.label)
                }
                // The next-run row appears only when the server entry carries a value, which is
                // shown as the raw string.
                existing.nextRunAt?.let { InfoRow(stringResource(R.string.automation_next_run), it) }
                // With runCount 3 and maxRuns 24 this reads "3 / 24". With no maxRuns and a null
                // runCount it reads "0".
                val runs = existing.maxRuns?.let { "${existing.runCount ?: 0} / $it" }
                    ?: "${existing.runCount ?: 0}"
                InfoRow(stringResource(R.string.automation_runs), runs)
                Text(stringResource(R.string.automation_active_footer),
                    color = IMakeColors.textSecondary, fontSize = 12.sp)
                error?.let { Text(it, color = IMakeColors.failed, fontSize = 12.sp) }
                PrimaryButton(
                    label = stringResource(R.string.automation_stop),
                    loading = submitting,
                    onClick = {
                        scope.launch {
                            submitting = true
                            // deleteAutomation gets both the session id and the entry being shown,
                            // and it reports success as a Boolean.
                            error = if (SessionStore.deleteAutomation(tagged.session.id, existing))
                                "" else "stop failed"
                            submitting = false
                            // This follows the same success handling as the rename sheet: refresh,
                            // then close; on failure the message stays visible.
                            if (error.isNullOrEmpty()) { SessionStore.refresh(); onDismiss() }
                        }
                    },
                )
            } else {
                Text(stringResource(R.string.automation_goal_label),
                    color = IMakeColors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                SheetTextField(goal, { goal = it },
                    stringResource(R.string.automation_goal_placeholder), minHeight = 92)
                Text(stringResource(R.string.automation_goal_help),
                    color = IMakeColors.textTertiary, fontSize = 11.sp)

                // Cadence dropdown anchored to the picker row.
                CadencePicker(cadence) { cadence = it }

                // The weighted label takes up the spare width, which pushes the switch to the
                // row's end.
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start) {
                    Text(stringResource(R.string.automation_limit_runs), color = IMakeColors.textPrimary,
                        fontSize = 14.sp, modifier = Modifier.weight(1f))
                    Switch(checked = limitRuns, onCheckedChange = { limitRuns = it })
                }
                // The stepper is hidden while the limit is off, but maxRuns keeps its value, so
                // switching the limit back on restores the previous count.
                if (limitRuns) {
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start) {
                        // The plural form is chosen by maxRuns, and the same number fills the
                        // format argument.
                        Text(pluralStringResource(R.plurals.automation_stop_after, maxRuns, maxRuns),
                            color = IMakeColors.textSecondary, fontSize = 13.sp,
                            modifier = Modifier.weight(1f))
                        // Counts are kept within 1 to 200 by the stepper's clamping.
                        Stepper(maxRuns, 1..200) { maxRuns = it }
                    }
                }
                error?.let { Text(it, color = IMakeColors.failed, fontSize = 12.sp) }
                PrimaryButton(
                    label = stringResource(R.string.automation_start),
                    enabled = goal.isNotBlank(),
                    loading = submitting,
                    onClick = {
                        scope.launch {
                            submitting = true
                            // The run limit is sent as maxRuns only while the switch is on;
                            // otherwise null is sent. The goal is trimmed, and the enabled check
                            // guarantees it is not blank.
                            error = if (SessionStore.setAutomation(
                                    tagged.session.id, tagged.entry.label, tagged.session.workspace,
                                    goal.trim(), cadence, if (limitRuns) maxRuns else null
                                )
                            ) "" else "start failed"
                            submitting = false
                            if (error.isNullOrEmpty()) { SessionStore.refresh(); onDismiss() }
                        }
                    },
                )
            }
        }
    }
}

/** The cadence picker — a tappable row that opens a DropdownMenu with the presets. */
@Composable
private fun CadencePicker(selected: AutomationCadence, onSelect: (AutomationCadence) -> Unit) {
    // Open state is local to the picker, so each picker instance tracks its own menu.
    val open = remember { mutableStateOf(false) }
    // The Box wraps both the row and the menu, so the dropdown is positioned relative to the row.
    Box(contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(IMakeColors.card)
                .clickable { open.value = true }
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(stringResource(R.string.automation_cadence),
                color = IMakeColors.textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Text(selected.label, color = IMakeColors.textPrimary, fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold)
            Icon(Icons.Filled.ExpandMore, null, Modifier.size(16.dp), IMakeColors.textTertiary)
        }
        // Tapping outside the menu closes it without changing the selection.
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            // Options are listed in the enum's declaration order.
            for (option in AutomationCadence.entries) {
                DropdownMenuItem(
                    text = { Text(option.label) },
                    onClick = { open.value = false; onSelect(option) },
                )
            }
        }
    }
}

/**
 * A pair of minus and plus buttons that report value minus or plus one, clamped into range; the
 * caller owns the value. At 200 in 1..200, plus still calls onChange(200), and at 1, minus reports
 * 1.
 */
@Composable
private fun Stepper(value: Int, range: IntRange, onChange: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        StepperButton("−") { onChange((value - 1).coerceIn(range)) }
        StepperButton("+") { onChange((value + 1).coerceIn(range)) }
    }
}

/**
 * A fixed 34dp rounded square that centres its label and is clickable over its whole area.
 */
@Composable
private fun StepperButton(label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier.size(34.dp).clip(RoundedCornerShape(9.dp))
            .background(IMakeColors.card).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = IMakeColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * A label and value pair: the label takes the remaining width, and the value is capped at two
 * lines.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        Text(label, color = IMakeColors.textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = IMakeColors.textPrimary, fontSize = 13.sp, maxLines = 2)
    }
}

/** Shared text input for the sheets; shows the placeholder while empty. */
@Composable
fun SheetTextField(
    value: String, onValueChange: (String) -> Unit, placeholder: String,
    modifier: Modifier = Modifier, minHeight: Int = 46,
) {
    // The caller's modifier is applied first, then full width and a minimum height of minHeight
    // dp, which the goal field raises to 92.
    BasicTextField(
        value = value, onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth().heightIn(min = minHeight.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.06f))
            .padding(horizontal = 12.dp, vertical = 12.dp),
        textStyle = androidx.compose.ui.text.TextStyle(
            color = IMakeColors.textPrimary, fontSize = 15.sp),
        cursorBrush = androidx.compose.ui.graphics.SolidColor(IMakeColors.accent),
        decorationBox = { inner ->
            if (value.isEmpty()) Text(placeholder, color = IMakeColors.textTertiary, fontSize = 15.sp)
            inner()
        },
    )
}
