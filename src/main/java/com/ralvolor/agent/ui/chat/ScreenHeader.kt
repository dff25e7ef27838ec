/*
 * Draws a one-line screen title with the caller's actions at its trailing end, both centred
 * vertically in a row at least 56dp tall.
 */
package com.ralvolor.agent.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvolor.agent.ui.theme.IMakeColors

/**
 * A screen's title row: a large [title] on the left and the [actions] (usually icon buttons)
 * packed at the right end.
 */
@Composable
fun ScreenHeader(title: String, actions: @Composable RowScope.() -> Unit = {}) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(start = 20.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all the width the actions leave free, so the actions stay at
        // the right edge and a long title is cut to one line with an ellipsis.
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = IMakeColors.textPrimary,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Icons inside the actions default to the primary text colour.
        CompositionLocalProvider(LocalContentColor provides IMakeColors.textPrimary) {
            // actions runs in this inner row's scope, so any weight it uses applies among the
            // actions alone; they sit 2dp apart.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                actions()
            }
        }
    }
}
