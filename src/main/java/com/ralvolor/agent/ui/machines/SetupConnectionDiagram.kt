/*
 * Draws a static setup picture: a phone bubble and a computer bubble joined by a thin horizontal
 * line, with a centered explanatory caption underneath.
 */
package com.ralvolor.agent.ui.machines

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvolor.agent.R
import com.ralvolor.agent.ui.theme.IMakeColors

@Composable
internal fun SetupConnectionDiagram() {
    // The column centers the bubble row and the caption on one axis and puts 14 dp between them.
    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            SetupBubble(Icons.Filled.PhoneIphone, stringResource(R.string.setup_phone), IMakeColors.chatTint)
            // This 44 by 2 dp hairline-colored bar is the connecting line; the row's vertical
            // centering puts it level with the middle of both bubbles.
            Box(Modifier.height(2.dp).size(width = 44.dp, height = 2.dp).background(IMakeColors.hairline))
            // The computer side uses the waiting tint, so the two ends differ in color.
            SetupBubble(Icons.Filled.Computer, stringResource(R.string.setup_computer), IMakeColors.waiting)
        }
        // The caption is centered to match the row above it.
        Text(
            stringResource(R.string.setup_connection_explainer),
            color = IMakeColors.textSecondary,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
    }
}
