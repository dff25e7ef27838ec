/*
 * Shows a modal bottom sheet listing paste destinations and reports the user's pick through
 * callbacks. PastebinSheet builds the list: a fixed first row for the phone itself, then one row
 * per remote entry. Each row's click runs its callback and then onDismiss, so the sheet closes
 * after any choice. PastebinRow draws every row the same way: a bordered card with a colored icon
 * tile, a label, a one-line subtitle and a trailing paste icon.
 */
package com.ralvolor.agent.ui.chat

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvolor.agent.R
import com.ralvolor.agent.data.ServerEntry
import com.ralvolor.agent.ui.theme.IMakeColors

/**
 * Bottom sheet for choosing a paste target: this phone, or one of the
 * other machines in [entries] (entries for this device are left out).
 */
@Composable
fun PastebinSheet(
    entries: List<ServerEntry>,
    onDismiss: () -> Unit,
    onPasteLocal: () -> Unit,
    onPasteEntry: (ServerEntry) -> Unit,
) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height instead of
    // stopping half open.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Recomputed on each recomposition. For example, three entries with one flagged isThisDevice
    // leave two remote rows. If every entry is this device, only the local row shows.
    val remote = entries.filterNot { it.isThisDevice }

    // Swiping down or tapping the scrim reaches onDismiss through onDismissRequest, while row
    // clicks call onDismiss directly.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = IMakeColors.background,
    ) {
        // navigationBarsPadding keeps the last row above the system navigation bar.
        Column(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(horizontal = 16.dp)
                .padding(bottom = 12.dp),
        ) {
            Text(
                stringResource(R.string.pastebin_title),
                color = IMakeColors.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                stringResource(R.string.pastebin_subtitle),
                color = IMakeColors.textSecondary,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 2.dp, bottom = 16.dp),
            )
            // heightIn caps the list at 420dp, so a long server list scrolls inside the sheet
            // instead of stretching it.
            LazyColumn(
                modifier = Modifier.heightIn(max = 420.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A plain item with no key, so the local row is always first, even when remote is
                // empty.
                item {
                    // onPasteLocal runs before onDismiss, so the paste is requested before the
                    // sheet starts closing.
                    PastebinRow(
                        icon = Icons.Filled.PhoneAndroid,
                        label = stringResource(R.string.pastebin_this_phone),
                        subtitle = stringResource(R.string.pastebin_local_clipboard),
                        tint = Color(0xFF8E6CC9),
                        onClick = { onPasteLocal(); onDismiss() },
                    )
                }
                // Keyed by id so rows keep their identity when the list changes. Ids must be
                // unique within remote, because LazyColumn throws on duplicate keys.
                items(remote, key = { it.id }) { entry ->
                    PastebinRow(
                        icon = Icons.Filled.Computer,
                        label = entry.label,
                        subtitle = entry.subtitle,
                        tint = Color(0xFF3B82F6),
                        onClick = { onPasteEntry(entry); onDismiss() },
                    )
                }
            }
        }
    }
}

@Composable
private fun PastebinRow(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    subtitle: String,
    tint: Color,
    onClick: () -> Unit,
) {
    // The clickable modifier sits on the Card itself, so a tap anywhere on the row fires onClick.
    Card(
        modifier = Modifier.fillMaxWidth().clickable { onClick() },
        colors = CardDefaults.cardColors(containerColor = IMakeColors.card),
        border = androidx.compose.foundation.BorderStroke(0.5.dp, IMakeColors.hairline),
        shape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
        ) {
            // An empty Card in the tint color acts as a 40dp rounded tile, and the Box centers the
            // icon on top of it.
            Box(modifier = Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                Card(
                    modifier = Modifier.size(40.dp),
                    colors = CardDefaults.cardColors(containerColor = tint),
                    shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp),
                ) {}
                // contentDescription is null, so screen readers get only the label and subtitle
                // text.
                Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(19.dp))
            }
            // weight(1f) gives the text column all the width left between the icon tile and the
            // trailing paste icon.
            Column(modifier = Modifier.weight(1f)) {
                Text(label, color = IMakeColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // maxLines = 1 stops a long subtitle from making the row taller.
                Text(
                    subtitle,
                    color = IMakeColors.textSecondary,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
            Icon(Icons.Filled.ContentPaste, contentDescription = null, tint = IMakeColors.textTertiary, modifier = Modifier.size(16.dp))
        }
    }
}
