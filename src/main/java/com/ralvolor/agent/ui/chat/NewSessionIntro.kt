/*
 * Renders the setup screen for a new chat session: a tappable header toggles an animated panel of
 * pickers for computer, mode, target platform, model and working directory, above a centred prompt
 * hint. Every pick except the model goes up to the caller through the on* callbacks. The model is
 * read from ClusterClient.selectedModel and written through ClusterClient.setModel. PickerRow and
 * WorkspaceRow each keep a local remembered flag that shows their dropdown or
 * DirectoryPickerSheet, and summary builds the one-line recap shown while the panel is collapsed.
 */
package com.ralvolor.agent.ui.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvolor.agent.R
import com.ralvolor.agent.data.ClusterClient
import com.ralvolor.agent.data.ServerEntry
import com.ralvolor.agent.data.SessionMode
import com.ralvolor.agent.data.TargetPlatform
import com.ralvolor.agent.ui.theme.IMakeColors

/**
 * Intro for a new session: a collapsible set of options (computer, mode, target
 * platform, model, working directory) above a prompt hint.
 */
@Composable
fun NewSessionIntro(
    entries: List<ServerEntry>,
    entry: ServerEntry,
    mode: SessionMode,
    platform: TargetPlatform?,
    workspace: String?,
    expanded: Boolean,
    onToggleExpanded: () -> Unit,
    onEntry: (ServerEntry) -> Unit,
    onMode: (SessionMode) -> Unit,
    onPlatform: (TargetPlatform) -> Unit,
    onWorkspace: (String) -> Unit
) {
    // Collecting the flow as state makes both the header recap and the model picker recompose
    // whenever selectedModel emits, including right after setModel is called from the model picker
    // below.
    val model by ClusterClient.selectedModel.collectAsState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Collapsible options header; the summary line shows the current config.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClick = onToggleExpanded)
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Weight 1f gives the title all spare width, which pushes the recap and chevron
            // against the right edge.
            Text(
                stringResource(R.string.chat_options),
                color = IMakeColors.textSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            // Kept to one line so a long recap cannot make the header taller.
            Text(
                summary(entry, mode, platform, model),
                color = IMakeColors.textTertiary,
                fontSize = 11.sp,
                maxLines = 1
            )
            // The chevron only mirrors the caller-owned expanded flag; toggling comes from the
            // clickable on the whole row, not from the icon.
            Icon(
                if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                contentDescription = null,
                tint = IMakeColors.textSecondary,
                modifier = Modifier.size(18.dp).padding(start = 4.dp)
            )
        }

        // Expanded state lives with the caller, so the panel's open or closed state outlives this
        // composable and changes only through onToggleExpanded.
        AnimatedVisibility(visible = expanded) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Computer
                PickerRow(
                    Icons.Filled.Computer, stringResource(R.string.chat_computer),
                    entry.label,
                    entries.map { it.label to it }, onEntry
                )

                // Mode
                PickerRow(
                    if (mode == SessionMode.BUILDER) Icons.Filled.Build else Icons.Filled.AutoAwesome,
                    stringResource(R.string.chat_mode),
                    mode.label,
                    SessionMode.entries.map { it.label to it }, onMode
                )

                // Target platform, only for Builder.
                if (mode == SessionMode.BUILDER) {
                    // A null platform shows the chat_target_none text. The row is hidden outside
                    // Builder mode, but the platform value itself is left unchanged here.
                    PickerRow(
                        Icons.Filled.Build, stringResource(R.string.chat_target),
                        platform?.label ?: stringResource(R.string.chat_target_none),
                        TargetPlatform.entries.map { it.label to it }, onPlatform
                    )
                }

                // Model
                PickerRow(
                    Icons.Filled.Memory, stringResource(R.string.chat_model),
                    ClusterClient.modelLabel(model),
                    ClusterClient.AVAILABLE_MODELS.map { ClusterClient.modelLabel(it) to it },
                    onSelect = ClusterClient::setModel
                )

                // Working directory, not shown for this device.
                if (!entry.isThisDevice) {
                    // Remote computers only; for an entry where isThisDevice is true, the
                    // working-directory row is omitted.
                    WorkspaceRow(entry, workspace, onWorkspace)
                }

                // Needs both Builder mode and a chosen platform, because the platform label is
                // formatted into the chat_builder_explainer string.
                if (mode == SessionMode.BUILDER && platform != null) {
                    Text(
                        stringResource(R.string.chat_builder_explainer, platform.label),
                        color = IMakeColors.textTertiary, fontSize = 11.sp
                    )
                }
            }
        }

        // Push the hint towards the bottom.
        Box(Modifier.weight(1f, fill = false))
        // The hint block is centred horizontally and padded 24dp vertically; the spacer Box above
        // it takes leftover height without forcing a fill.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                Icons.Filled.AutoAwesome,
                contentDescription = null,
                tint = IMakeColors.textTertiary,
                modifier = Modifier.size(38.dp)
            )
            Text(
                stringResource(R.string.chat_new_prompt_title),
                color = IMakeColors.textSecondary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                stringResource(R.string.chat_new_prompt_subtitle),
                color = IMakeColors.textTertiary,
                fontSize = 12.sp
            )
        }
    }
}

/** One-line recap shown in the options header. */
private fun summary(
    entry: ServerEntry, mode: SessionMode, platform: TargetPlatform?, model: String
): String {
    // In Builder mode with a chosen platform, the recap shows the platform's label in place of the
    // mode label, and the elvis falls back to the mode label if that platform label is null. In
    // every other case, including Builder with no platform, it shows mode.label.
    val modeLabel = if (mode == SessionMode.BUILDER && platform != null) platform.label ?: mode.label
        else mode.label
    // The result has three parts in fixed order, computer, then mode or platform, then model,
    // joined by " · ", e.g. "<entry label> · <platform label> · <model label>".
    return listOf(entry.label, modeLabel, ClusterClient.modelLabel(model)).joinToString(" · ")
}

/** Tappable picker row that opens an anchored dropdown of `label to value` options. */
@Composable
private fun <T> PickerRow(
    icon: ImageVector,
    label: String,
    value: String,
    options: List<Pair<String, T>>,
    onSelect: (T) -> Unit
) {
    // Each PickerRow keeps its own open flag, so opening one dropdown does not affect the others.
    var open by remember { mutableStateOf(false) }
    // The Box wraps the row so that DropdownMenu anchors to the row's position.
    Box {
        // Tapping anywhere on the row opens the menu; the trailing chevron is decoration only.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(IMakeColors.card)
                .clickable { open = true }
                .padding(horizontal = 12.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            Icon(icon, contentDescription = null, tint = IMakeColors.textSecondary,
                modifier = Modifier.size(16.dp))
            // Weight 1f on the label pushes the current value and chevron to the right end of the
            // row.
            Text(label, color = IMakeColors.textSecondary, fontSize = 13.sp,
                modifier = Modifier.weight(1f))
            Text(value, color = IMakeColors.textPrimary, fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold)
            Icon(Icons.Filled.ExpandMore, contentDescription = null,
                tint = IMakeColors.textTertiary, modifier = Modifier.size(16.dp))
        }
        // Dismissing by tapping outside closes the menu without calling onSelect.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each pair is destructured into the text to show and the value to return. The menu
            // closes before onSelect runs, so the selection callback runs with the menu already
            // closing.
            options.forEach { (text, selected) ->
                DropdownMenuItem(
                    text = { Text(text) },
                    onClick = { open = false; onSelect(selected) }
                )
            }
        }
    }
}

/** Working-directory row: tap to pick a directory on the selected computer. */
@Composable
private fun WorkspaceRow(entry: ServerEntry, workspace: String?, onWorkspace: (String) -> Unit) {
    // The browsing flag is local, so the directory sheet's visibility resets if this row leaves
    // composition.
    var browsing by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(IMakeColors.card)
            .clickable { browsing = true }
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        Icon(Icons.Filled.Folder, contentDescription = null, tint = IMakeColors.textSecondary,
            modifier = Modifier.size(16.dp))
        Text(stringResource(R.string.chat_working_directory), color = IMakeColors.textSecondary,
            fontSize = 13.sp, modifier = Modifier.weight(1f))
        // Only the last path segment is shown, so "/home/me/project" displays "project". A
        // trailing slash gives an empty segment ("/home/me/" yields ""), and ifBlank then falls
        // back to the full path. A null workspace leaves display null.
        val display = workspace?.substringAfterLast('/')?.ifBlank { workspace }
        // Null falls through to the chat_workspace_default text, dimmed with textTertiary to mark
        // that no directory has been chosen.
        Text(
            display ?: stringResource(R.string.chat_workspace_default),
            color = if (workspace == null) IMakeColors.textTertiary else IMakeColors.textPrimary,
            fontSize = 13.sp, maxLines = 1
        )
    }
    // The sheet exists in composition only while browsing is true, so each open starts it fresh
    // for the current entry.
    if (browsing) {
        // onPick forwards the chosen path before closing the sheet; onDismiss only closes it and
        // leaves the workspace as it was.
        DirectoryPickerSheet(
            entry = entry,
            onDismiss = { browsing = false },
            onPick = { onWorkspace(it); browsing = false }
        )
    }
}
