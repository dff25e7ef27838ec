package com.ralvolor.agent.ui.voice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvolor.agent.R
import com.ralvolor.agent.ui.theme.IMakeColors
import com.ralvolor.agent.voice.VoiceCallLine

/**
 * One line of the live call transcript: the speaker's name above what they said. Action lines
 * (what the agent did) are a single accent-coloured line with an arrow. Any speaker other than
 * "you" or "action" is shown as the agent, as in the call log.
 */
@Composable
fun TranscriptLine(line: VoiceCallLine) {
    if (line.speaker == VoiceCallLine.ACTION) {
        Text("→ ${line.text}", color = IMakeColors.accent, fontSize = 13.sp)
        return
    }
    val isYou = line.speaker == VoiceCallLine.YOU
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            stringResource(if (isYou) R.string.call_you else R.string.call_agent),
            color = IMakeColors.textTertiary,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            line.text,
            color = if (isYou) IMakeColors.textSecondary else IMakeColors.textPrimary,
            fontSize = 15.sp,
        )
    }
}
