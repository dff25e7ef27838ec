/*
 * Shows the cloud sites kept by CloudSessionStore in a modal bottom sheet. It reads the store's
 * sites, isRefreshing and lastRefreshFailed flows as Compose state, so the sheet recomposes
 * whenever any of them changes. ThisDeviceSheet starts a refresh when it first composes and lets
 * the header button force another. It then chooses among a spinner, a failure line, an empty state
 * and a lazy list of SiteRow cards. Each row gets an open action only when its site has a url, and
 * always gets a delete action built with the sheet's coroutine scope.
 */
package com.ralvolor.agent.ui.machines

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvolor.agent.R
import com.ralvolor.agent.core.Dates
import com.ralvolor.agent.data.CloudSessionStore
import com.ralvolor.agent.data.CloudSite
import com.ralvolor.agent.ui.EmptyState
import com.ralvolor.agent.ui.StatusDot
import com.ralvolor.agent.ui.theme.IMakeColors
import kotlinx.coroutines.launch

/**
 * The sites built in the cloud from this device. Opening the sheet refreshes the list (at most
 * once per CloudSessionStore's interval); the refresh button forces it. Each site can be opened in
 * the browser once it has a public address, or deleted.
 */
@Composable
fun ThisDeviceSheet(onDismiss: () -> Unit) {
    // Read once here and passed into each row's open action.
    val context = LocalContext.current
    // This scope belongs to the sheet's composition, so a forced refresh launched in it is
    // cancelled when the sheet leaves the screen.
    val scope = rememberCoroutineScope()
    // skipPartiallyExpanded opens the sheet straight to its full height instead of stopping at a
    // half-open state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Each collectAsState turns a store flow into state read below, so a change to the list, the
    // refreshing flag or the failure flag redraws the sheet.
    val sites by CloudSessionStore.sites.collectAsState()
    val refreshing by CloudSessionStore.isRefreshing.collectAsState()
    val failed by CloudSessionStore.lastRefreshFailed.collectAsState()

    // Keyed on Unit, so this runs once each time the sheet enters composition, not on every
    // recomposition. It does not pass force, so the store decides whether to fetch.
    LaunchedEffect(Unit) { CloudSessionStore.refresh() }

    // Dismissal goes straight to the caller's onDismiss; the sheet keeps no visibility state of
    // its own.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = IMakeColors.background) {
        Column(
            modifier = Modifier.navigationBarsPadding().padding(horizontal = 16.dp).padding(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The title block takes the spare width through weight(1f), which pushes the refresh
            // control to the end of the row.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.PhoneAndroid, null, tint = IMakeColors.chatTint, modifier = Modifier.size(22.dp))
                Column(Modifier.weight(1f).padding(start = 10.dp)) {
                    Text(
                        stringResource(R.string.this_device_title),
                        color = IMakeColors.textPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(stringResource(R.string.this_device_subtitle), color = IMakeColors.textSecondary, fontSize = 12.sp)
                }
                // The spinner takes the button's place while a refresh runs, so it can't be started twice.
                if (refreshing) {
                    // 12 dp of padding around a 20 dp ring gives a 44 dp box in the header.
                    CircularProgressIndicator(Modifier.padding(12.dp).size(20.dp), color = IMakeColors.accent, strokeWidth = 2.dp)
                } else {
                    // force = true asks the store to fetch even when an unforced refresh would be
                    // skipped. The launch runs in the sheet's scope.
                    IconButton(onClick = { scope.launch { CloudSessionStore.refresh(force = true) } }) {
                        Icon(Icons.Filled.Refresh, stringResource(R.string.action_refresh), tint = IMakeColors.textSecondary)
                    }
                }
            }
            Text(stringResource(R.string.this_device_explainer), color = IMakeColors.textTertiary, fontSize = 12.sp)

            // The list stays on screen after a failed refresh: it is the last one saved.
            if (failed && !refreshing) {
                // The failure note shows only once no refresh is running, so a retry in progress
                // hides it until that retry ends.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(Icons.Filled.CloudOff, null, tint = IMakeColors.failed, modifier = Modifier.size(16.dp))
                    Text(stringResource(R.string.this_device_refresh_failed), color = IMakeColors.failed, fontSize = 12.sp)
                }
            }

            if (sites.isEmpty()) {
                // With no sites, nothing is drawn here while a refresh runs, and the header
                // spinner is the only sign of activity. The empty state appears only after the
                // refresh ends, so it does not flash on first open.
                if (!refreshing) {
                    EmptyState(
                        Icons.Filled.PhoneAndroid,
                        stringResource(R.string.this_device_empty_title),
                        stringResource(R.string.this_device_empty_subtitle),
                        Modifier.padding(vertical = 32.dp),
                    )
                }
            } else {
                // heightIn caps the list at 520 dp. A long list scrolls inside the sheet instead
                // of growing it, and a short list takes only its own height.
                LazyColumn(
                    modifier = Modifier.heightIn(max = 520.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Items are addressed by index. The key comes from ItemKeyFunction, given a
                    // lambda that reads each site's agentId plus the sites list. The content type
                    // comes from ItemContentTypeFunction with NullContentType, which yields null
                    // for every item, so all rows share one type.
                    items(
                        count = sites.size,
                        key = ItemKeyFunction({ (it as CloudSite).agentId }, sites),
                        contentType = ItemContentTypeFunction(NullContentType, sites),
                    ) { index ->
                        val site = sites[index]
                        // site.url?.let makes onOpen null for a site without an address, and
                        // SiteRow then leaves out the open button. Delete is offered for every
                        // site.
                        SiteRow(
                            site,
                            onOpen = site.url?.let { OpenUrlAction(context, it) },
                            onDelete = DeleteSessionAction(scope, site),
                        )
                    }
                }
            }
        }
    }
}

/** One site: its state, title, host and age; open only when it has an address. */
@Composable
private fun SiteRow(site: CloudSite, onOpen: (() -> Unit)?, onDelete: () -> Unit) {
    // The card has a 0.5 dp hairline border and 14 dp corners on the card colour.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = IMakeColors.card),
        border = BorderStroke(0.5.dp, IMakeColors.hairline),
        shape = RoundedCornerShape(14.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = 6.dp, bottom = 6.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Conditions are checked in order: running comes before failed. A site with both flags
            // set shows the running colour, and one with neither shows done.
            StatusDot(
                when {
                    site.isRunning -> IMakeColors.running
                    site.failed -> IMakeColors.failed
                    else -> IMakeColors.done
                }
            )
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                Text(
                    site.title,
                    color = IMakeColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Joins host and age with a middle dot. A null displayHost or a blank result from
                // Dates.ago is dropped, leaving only the other part; if both are missing the line
                // is empty.
                Text(
                    listOfNotNull(site.displayHost, Dates.ago(site.updatedAtMillis).ifBlank { null }).joinToString(" · "),
                    color = IMakeColors.textSecondary,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
            // The open button is composed only when onOpen is non-null. openSiteIcon and
            // deleteSiteIcon are top-level values, so the same content lambda is passed on every
            // recomposition.
            if (onOpen != null) IconButton(onClick = onOpen, content = openSiteIcon)
            IconButton(onClick = onDelete, content = deleteSiteIcon)
        }
    }
}
