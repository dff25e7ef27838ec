/*
 * Draws the glyph inside the assistant sheet's send control from two shared states: busy chooses a
 * small spinner over the send icon, and the input text chooses the icon's tint.
 */
package com.ralvolor.agent.ui.assistant

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ralvolor.agent.R
import com.ralvolor.agent.ui.theme.IMakeColors

internal class AssistantSheetSendContent(
    private val busy: MutableState<Boolean>,
    private val input: MutableState<String>,
) {
    // Shows a spinner while a request is running, otherwise the send icon.
    @Composable
    fun Content() {
        // Reading busy.value and input.value inside Content makes Compose redraw this whenever
        // either state changes.
        if (busy.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = IMakeColors.accent,
                strokeWidth = 2.dp,
            )
        } else {
            Icon(
                Icons.AutoMirrored.Filled.Send,
                contentDescription = stringResource(R.string.assistant_send),
                tint = if (input.value.isBlank()) IMakeColors.textTertiary else IMakeColors.accent,
            )
        }
    }
}
