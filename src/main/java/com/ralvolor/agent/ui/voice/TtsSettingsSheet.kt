/*
 * Shows a modal bottom sheet of text-to-speech settings. It seeds local state from TtsManager and
 * writes each edit back to it. The enable switch instead follows TtsManager's flow. A blank API
 * key shows device-engine rate and pitch sliders, while a non-blank key shows preset voices plus a
 * free-form voice id field. VoiceRow draws one tappable preset.
 */
package com.ralvolor.agent.ui.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvolor.agent.R
import com.ralvolor.agent.ui.SecondaryButton
import com.ralvolor.agent.ui.chat.SheetTextField
import com.ralvolor.agent.ui.theme.IMakeColors
import com.ralvolor.agent.voice.TtsManager

/** Voice settings and TTS test. */
@Composable
fun TtsSettingsSheet(onDismiss: () -> Unit) {
    // skipPartiallyExpanded = true opens the sheet straight to full height with no half-height
    // stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The switch keeps no local copy, so its checked state changes only when TtsManager's flow
    // emits a new value.
    val isEnabled by TtsManager.isEnabled().collectAsState()
    // remember reads TtsManager.apiKey only on first composition, so changes made elsewhere while
    // the sheet is open are not picked up.
    var apiKey by remember { mutableStateOf(TtsManager.apiKey) }
    var voiceId by remember { mutableStateOf(TtsManager.voiceId) }
    var rate by remember { mutableStateOf(TtsManager.rate) }
    var pitch by remember { mutableStateOf(TtsManager.pitch) }
    // The phrase is resolved here because stringResource is composable and cannot be called inside
    // the button's click lambda.
    val testPhrase = stringResource(R.string.voice_test_phrase)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = IMakeColors.background,
    ) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(stringResource(R.string.voice_read_replies), color = IMakeColors.textPrimary, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.tts_explainer), color = IMakeColors.textSecondary, fontSize = 12.sp)

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.voice_read_replies), modifier = Modifier.weight(1f), color = IMakeColors.textPrimary, fontSize = 14.sp)
                Switch(checked = isEnabled, onCheckedChange = { TtsManager.setEnabled(it) })
            }

            Text(stringResource(R.string.tts_engine_section), color = IMakeColors.textTertiary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            // The label follows the local key's blankness, so a key of only spaces still shows the
            // device engine.
            Text(
                stringResource(if (apiKey.isBlank()) R.string.tts_engine_device else R.string.tts_engine_cartesia),
                color = IMakeColors.textSecondary, fontSize = 12.sp,
            )
            // Each keystroke updates local state and TtsManager together, so the section below
            // switches as soon as the key stops being blank.
            SheetTextField(apiKey, { apiKey = it; TtsManager.apiKey = it }, stringResource(R.string.tts_api_key_placeholder))

            if (apiKey.isNotBlank()) {
                Text(stringResource(R.string.tts_voice_section), color = IMakeColors.textTertiary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                // Destructuring relies on each preset exposing name, id and description in that
                // component order.
                for ((name, id, description) in TtsManager.presetVoices) {
                    // Selection is plain equality with voiceId, so typing a preset's id into the
                    // field below also highlights that preset's row.
                    val selected = voiceId == id
                    VoiceRow(name, description, selected) { voiceId = id; TtsManager.voiceId = id }
                }
                // This field shares voiceId with the rows above, so tapping a preset replaces
                // whatever was typed here.
                SheetTextField(voiceId, { voiceId = it; TtsManager.voiceId = it }, stringResource(R.string.tts_voice_id_placeholder))
                Text(stringResource(R.string.tts_voice_footer), color = IMakeColors.textTertiary, fontSize = 11.sp)
            } else {
                Text(stringResource(R.string.voice_speech_rate), color = IMakeColors.textSecondary, fontSize = 12.sp)
                // Dragging updates only local state; TtsManager gets the value once on release, so
                // a drag from 1.0 to 1.5 stores just 1.5.
                Slider(value = rate, onValueChange = { rate = it }, valueRange = 0.5f..2f, onValueChangeFinished = { TtsManager.rate = rate })
                Text(stringResource(R.string.voice_pitch), color = IMakeColors.textSecondary, fontSize = 12.sp)
                Slider(value = pitch, onValueChange = { pitch = it }, valueRange = 0.5f..2f, onValueChangeFinished = { TtsManager.pitch = pitch })
            }

            // The key and voice id are saved per keystroke and the sliders on release, so
            // TtsManager already holds the values shown when this is tapped.
            SecondaryButton(stringResource(R.string.voice_test)) { TtsManager.preview(testPhrase) }
        }
    }
}

/**
 * clip comes before background and clickable so the fill and ripple follow the rounded corners,
 * and padding comes after clickable so the whole card is tappable.
 */
@Composable
private fun VoiceRow(name: String, description: String, isSelected: Boolean, onSelect: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(IMakeColors.card)
            .clickable(onClick = onSelect).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description; selection shows only as a check versus an empty
        // circle, with accent tint when selected.
        Icon(
            if (isSelected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
            null,
            modifier = Modifier.size(18.dp),
            tint = if (isSelected) IMakeColors.accent else IMakeColors.textTertiary,
        )
        // weight(1f) gives the text column all the width left after the icon.
        Column(modifier = Modifier.weight(1f)) {
            Text(name, color = IMakeColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(description, color = IMakeColors.textTertiary, fontSize = 11.sp)
        }
    }
}
