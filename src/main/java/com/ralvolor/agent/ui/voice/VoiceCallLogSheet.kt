/*
 * Shows a modal bottom sheet listing the voice call transcripts held by VoiceCallLogStore, with a
 * clear-all button, a delete button on each row and tap-to-expand rows. The sheet collects the
 * store's transcript flow as state and asks the store to sync once when it opens. Deletes go
 * straight to the store, so the list only changes when that flow emits. Only one row can be
 * expanded at a time: the sheet keeps that row's id and passes each TranscriptRow an expanded flag
 * and a toggle callback.
 */
package com.ralvolor.agent.ui.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvolor.agent.R
import com.ralvolor.agent.core.Dates
import com.ralvolor.agent.ui.theme.IMakeColors
import com.ralvolor.agent.voice.VoiceCallLogStore
import com.ralvolor.agent.voice.VoiceCallTranscript

/**
 * Call history view: the expandable transcripts saved by [VoiceCallLogStore].
 * Tapping a row expands the full transcript in a chat-log layout.
 */
@Composable
fun VoiceCallLogSheet(onDismiss: () -> Unit) {
    // skipPartiallyExpanded opens the sheet at full height with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // collectAsState with no initial value needs a StateFlow, and each new emission recomposes the
    // sheet with the current list.
    val transcripts by VoiceCallLogStore.transcripts.collectAsState()
    // Holds at most one transcript id, or null when every row is collapsed; it is lost when the
    // sheet leaves composition.
    var expandedId by remember { mutableStateOf<String?>(null) }

    // Sync the stored call history once when the sheet opens.
    LaunchedEffect(Unit) { VoiceCallLogStore.sync() }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = IMakeColors.background,
    ) {
        Column(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.call_history),
                    color = IMakeColors.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                // The clear-all button only appears when there is at least one transcript.
                if (transcripts.isNotEmpty()) {
                    IconButton(onClick = { VoiceCallLogStore.deleteAll() }) {
                        Icon(
                            Icons.Default.DeleteSweep,
                            contentDescription = stringResource(R.string.clear_all_calls),
                            tint = IMakeColors.accent,
                        )
                    }
                }
            }
            // The empty message is shown above the LazyColumn, which is still composed but has no
            // items.
            if (transcripts.isEmpty()) {
                Text(
                    stringResource(R.string.call_history_empty),
                    color = IMakeColors.textSecondary,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(vertical = 24.dp),
                )
            }
            // The list is capped at 520dp, so a long history scrolls inside it instead of growing
            // the sheet.
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.heightIn(max = 520.dp),
            ) {
                // Keying by id keeps each row tied to its transcript when others are deleted, and
                // LazyColumn throws if two transcripts share an id. The toggle is exclusive: with
                // expandedId "a", tapping "a" sets null and tapping "b" sets "b".
                items(transcripts, key = { it.id }) { transcript ->
                    TranscriptRow(
                        transcript = transcript,
                        isExpanded = expandedId == transcript.id,
                        onToggle = {
                            expandedId = if (expandedId == transcript.id) null
                            else transcript.id
                        },
                        onDelete = { VoiceCallLogStore.delete(transcript) },
                    )
                }
            }
        }
    }
}

@Composable
private fun TranscriptRow(
    transcript: VoiceCallTranscript,
    isExpanded: Boolean,
    onToggle: () -> Unit,
    onDelete: () -> Unit,
) {
    // Clip comes before background so both the fill and the click ripple get the rounded corners.
    // Padding comes after clickable, so the padded edge is also tappable.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(IMakeColors.card)
            .clickable(onClick = onToggle)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
            ) {
                // An expanded row allows 4 preview lines instead of 2.
                Text(
                    transcript.preview,
                    color = IMakeColors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = if (isExpanded) 4 else 2,
                )
                // Builds a meta line such as "ago · 1m 5s · 3 actions". The action count is added
                // only when there are more than one, so 0 or 1 actions show nothing extra.
                Text(
                    "${Dates.ago(transcript.startedAtMillis)} · ${duration(transcript.durationSeconds)}" +
                            if (transcript.actions.size > 1) " · " + "${transcript.actions.size} actions" else "",
                    color = IMakeColors.textTertiary,
                    fontSize = 11.sp,
                )
            }
            // The delete button takes its own tap, so deleting does not also toggle the card.
            IconButton(onClick = onDelete) {
                Icon(
                    Icons.Default.Close,
                    contentDescription = stringResource(R.string.delete_call),
                    tint = IMakeColors.textSecondary,
                )
            }
        }
        if (isExpanded) {
            // Only "you" and "action" are special speakers; any other speaker value is labelled
            // and coloured as the agent.
            transcript.lines.forEach { line ->
                val prefix = when (line.speaker) {
                    "you" -> stringResource(R.string.call_you)
                    "action" -> "→"
                    else -> stringResource(R.string.call_agent)
                }
                // Action lines read "→ text" with no colon, while spoken lines read "label: text".
                Text(
                    if (line.speaker == "action") "$prefix ${line.text}"
                    else "$prefix: ${line.text}",
                    color = when (line.speaker) {
                        "you" -> IMakeColors.textSecondary
                        "action" -> IMakeColors.accent
                        else -> IMakeColors.textPrimary
                    },
                    fontSize = 13.sp,
                )
            }
        }
    }
}

/**
 * For example, 45 gives "45s", 60 gives "1m 0s" and 3700 gives "61m 40s", because minutes are
 * never split into hours.
 */
private fun duration(seconds: Long): String =
    if (seconds < 60) "${seconds}s" else "${seconds / 60}m ${seconds % 60}s"
