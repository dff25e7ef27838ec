/*
 * Four modal bottom sheets show downloads, archived sessions, cross-node search results and model
 * releases. Each sheet keeps its list in remembered Compose state, fills it from ClusterClient
 * inside a LaunchedEffect, and draws it in a height-capped LazyColumn under a shared title row
 * whose spinner follows a loading or searching flag. Downloads also refetch on every
 * HubRealtimeService.downloadsChanged emission, archives reload when the chosen source node's id
 * changes, and search re-queries once typing pauses. Rows that open something outside the app wrap
 * startActivity in runCatching, so a failed launch is dropped. Archived rows share the sheet's
 * MutableState and remove themselves from it only after the server call succeeds.
 */
package com.ralvolor.agent.ui.browse

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvolor.agent.R
import com.ralvolor.agent.core.Dates
import com.ralvolor.agent.data.ArchivedSession
import com.ralvolor.agent.data.ClusterClient
import com.ralvolor.agent.data.DownloadItem
import com.ralvolor.agent.data.HubRealtimeService
import com.ralvolor.agent.data.ReleaseItem
import com.ralvolor.agent.data.ServerEntry
import com.ralvolor.agent.data.SessionStore
import com.ralvolor.agent.data.TaggedSession
import com.ralvolor.agent.ui.EmptyState
import com.ralvolor.agent.ui.chat.SheetTextField
import com.ralvolor.agent.ui.theme.IMakeColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

// ✦ ─── Downloads ─────────────────────────────────────────────────────────────

@Composable
fun DownloadsSheet(onDismiss: () -> Unit) {
    // The context is read here, during composition, because the clickable lambda below is not
    // composable and cannot read LocalContext itself.
    val context = LocalContext.current
    // skipPartiallyExpanded = true makes the sheet open straight to full height instead of
    // stopping at a half-expanded step; the other sheets do the same.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The list is replaced whole on every fetch, never patched item by item, so each assignment
    // triggers one recomposition of the LazyColumn.
    var downloads by remember { mutableStateOf<List<DownloadItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }

    // The spinner is cleared only after the first fetch returns. Until then the empty state stays
    // hidden, so it does not flash during loading. A failed fetch (hub unreachable) shows the empty state.
    LaunchedEffect(Unit) {
        // This effect and the push collector below start together and run independently, so a
        // push-triggered reload can finish before this first fetch; whichever assignment lands
        // last is what the sheet shows.
        downloads = runCatching { ClusterClient.fetchDownloads() }.getOrDefault(emptyList())
        loading = false
    }
    // Server push — reload on the hub's downloads-changed signal.
    LaunchedEffect(Unit) {
        HubRealtimeService.downloadsChanged.collect {
            // A failed reload keeps the current list (getOrDefault(downloads)), unlike the first
            // load, which falls back to empty, so a hub error does not blank a populated sheet.
            // The collect never completes on its own and is cancelled when the sheet leaves
            // composition.
            downloads = runCatching { ClusterClient.fetchDownloads() }.getOrDefault(downloads)
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = IMakeColors.background,
    ) {
        Column(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(horizontal = 18.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // loading is set to true only at start and never set again, so push-triggered reloads
            // happen without a spinner.
            SheetTitle(stringResource(R.string.downloads_title), loading)
            // The LazyColumn below is still composed when the list is empty; it just has no items,
            // so only the empty state takes space.
            if (downloads.isEmpty() && !loading) {
                EmptyState(
                    icon = Icons.Filled.Download,
                    title = stringResource(R.string.downloads_empty_title),
                    subtitle = stringResource(R.string.downloads_empty_subtitle),
                    modifier = Modifier.heightIn(min = 220.dp),
                )
            }
            LazyColumn(
                modifier = Modifier.heightIn(max = 460.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                // Keying by id lets rows keep their identity when a reload reorders or updates the
                // list; LazyColumn keys must be unique, so two downloads with the same id would
                // throw.
                items(downloads, key = { it.id }) { d ->
                    val active = d.status == "downloading" || d.status == "queued"
                    // live needs a known total so the bar can be determinate; for example, status
                    // "downloading" with totalBytes 0 gives active true and live false, which
                    // selects the indeterminate bar, and "queued" is always indeterminate.
                    val live = d.status == "downloading" && d.totalBytes > 0
                    // Known statuses get localized badge text; any other status is shown as it
                    // came from the hub, so "paused" would appear as "PAUSED" in the idle color.
                    val (badgeText, badgeColor) = when (d.status) {
                        "downloading" -> stringResource(R.string.badge_live) to IMakeColors.accent
                        "done" -> stringResource(R.string.digest_short_done) to IMakeColors.running
                        "queued" -> stringResource(R.string.chat_queued) to IMakeColors.idle
                        "failed" -> stringResource(R.string.digest_short_failed) to IMakeColors.danger
                        else -> d.status to IMakeColors.idle
                    }

                    // Only rows with status "done" get a click handler; the then() branch adds an
                    // empty Modifier for every other status, so the remaining chain stays the
                    // same.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(IMakeColors.cardFill)
                            .border(1.dp, IMakeColors.cardStroke, RoundedCornerShape(10.dp))
                            .then(
                                if (d.status == "done") {
                                    Modifier.clickable {
                                        // runCatching drops any exception from startActivity, such
                                        // as no installed app handling the view intent, and the
                                        // tap then does nothing.
                                        runCatching { context.startActivity(downloadViewIntent(d)) }
                                    }
                                } else Modifier,
                            )
                            .padding(horizontal = 11.dp, vertical = 9.dp),
                        horizontalArrangement = Arrangement.spacedBy(9.dp),
                    ) {
                        // The category icon takes the badge color, so the row's status also shows
                        // in its icon.
                        Icon(modelDesignIcon(d.category), null, tint = badgeColor, modifier = Modifier.size(15.dp))
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text("${d.category} · ${d.repo}", color = IMakeColors.textPrimary, fontSize = 12.5.sp, maxLines = 1)
                            // A non-blank error replaces the filename, so a failed row shows why
                            // it failed instead of what it was fetching.
                            Text(
                                if (d.error.isBlank()) d.filename else d.error,
                                color = IMakeColors.textSecondary, fontSize = 10.5.sp, maxLines = 1,
                            )
                            if (active) {
                                if (live) {
                                    // The progress is clamped into 0..1, so a reported 1.2 draws a
                                    // full bar and a negative value draws an empty one.
                                    LinearProgressIndicator(
                                        progress = { d.progress.coerceIn(0f, 1f) },
                                        color = IMakeColors.accent,
                                        trackColor = IMakeColors.cardStroke,
                                        modifier = Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(1.5.dp)),
                                    )
                                } else {
                                    // With no progress lambda this overload animates indefinitely,
                                    // which covers queued items and downloads whose total size is
                                    // still 0.
                                    LinearProgressIndicator(
                                        color = IMakeColors.accent,
                                        trackColor = IMakeColors.cardStroke,
                                        modifier = Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(1.5.dp)),
                                    )
                                }
                            }
                        }
                        // Byte counts need a known total; for example, bytesDone 524_288_000 and
                        // totalBytes 2_147_483_648 render as "500.0 MB / 2.0 GB".
                        if (active && d.totalBytes > 0) {
                            Text("${formatBytes(d.bytesDone)} / ${formatBytes(d.totalBytes)}", color = IMakeColors.textSecondary, fontSize = 10.sp)
                        }
                        // The pill reuses the badge color at 14% alpha for its background, so each
                        // status has a single color source in the when above.
                        Text(
                            badgeText.uppercase(),
                            color = badgeColor, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(badgeColor.copy(alpha = 0.14f))
                                .padding(horizontal = 7.dp, vertical = 3.dp),
                        )
                        // The folder icon appears only on the same "done" rows that are clickable,
                        // which marks them as openable.
                        if (d.status == "done") {
                            Icon(Icons.Filled.FolderOpen, stringResource(R.string.download_open), tint = IMakeColors.accent, modifier = Modifier.size(14.dp))
                        }
                    }
                }
            }
        }
    }
}

// ✦ ─── Archives ──────────────────────────────────────────────────────────────

@Composable
fun ArchiveSheet(onDismiss: () -> Unit) {
    // This scope is bound to the sheet's composition and is passed to each row, so restore and
    // delete coroutines still running are cancelled when the sheet closes.
    val scope = rememberCoroutineScope()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Both values are collected as state, so a change to the node list or the active node
    // recomputes source below.
    val entries by SessionStore.entries.collectAsState()
    val active by SessionStore.activeEntry.collectAsState()

    // Archives come from the active node; when that is this device, the first
    // other node is used instead (falling back to the active one).
    val source = remember(entries, active) {
        // Example: active is this device and entries are [this device, nodeA, nodeB], which gives
        // nodeA; if every entry is this device, firstOrNull returns null and active is used.
        if (active.isThisDevice) entries.firstOrNull { !it.isThisDevice } ?: active else active
    }

    // The MutableState object is kept, not just the delegated var, so the same holder can be
    // handed to each row to write into.
    val sessionsState = remember { mutableStateOf<List<ArchivedSession>>(emptyList()) }
    var sessions by sessionsState
    var loading by remember { mutableStateOf(true) }

    // The effect is keyed on source.id, not on source, so switching to another node cancels any
    // fetch still running and reloads, while a new source object with the same id does not
    // refetch.
    LaunchedEffect(source.id) {
        // loading is set back to true because this effect re-runs on every source change, and the
        // spinner must show for each reload.
        loading = true
        // A failed fetch gives an empty list; a successful one is sorted on the client by the
        // ArchivedAtDescending comparator before it is stored.
        sessions = runCatching { ClusterClient.fetchArchivedSessions(source) }
            .getOrDefault(emptyList())
            .sortedWith(ArchivedAtDescending())
        loading = false
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = IMakeColors.background,
    ) {
        Column(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(horizontal = 18.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SheetTitle(stringResource(R.string.archive_title), loading)
            // The label names the node the archive came from, which may differ from the active one
            // when the active one is this device.
            Text(source.label, color = IMakeColors.textSecondary, fontSize = 12.sp)
            if (sessions.isEmpty() && !loading) {
                EmptyState(
                    icon = Icons.Filled.History,
                    title = stringResource(R.string.archive_empty_title),
                    subtitle = stringResource(R.string.archive_empty_subtitle),
                    modifier = Modifier.heightIn(min = 200.dp),
                )
            }
            LazyColumn(
                modifier = Modifier.heightIn(max = 440.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                // The row gets the list's state holder, so it can replace the whole session list, not
                // just its own item.
                items(sessions, key = { it.id }) { a -> ArchivedSessionRow(a, scope, source, sessionsState) }
            }
        }
    }
}

// ✦ ─── Search ────────────────────────────────────────────────────────────────

@Composable
fun SearchSheet(onDismiss: () -> Unit, onOpen: (TaggedSession) -> Unit) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val entries by SessionStore.entries.collectAsState()
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<TaggedSession>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }

    // Debounced search across every node.
    LaunchedEffect(entries) {
        // snapshotFlow emits whenever query changes; distinctUntilChanged drops repeats, and
        // debounce(300) passes a value only after 300 ms without a new one, so typing "g", "gp",
        // "gpu" quickly searches only "gpu". When entries change, the effect restarts and the
        // current query is searched again over the new node list. Each search runs inside collect,
        // so the next one starts only after the current one returns.
        snapshotFlow { query }
            .distinctUntilChanged()
            .debounce(300)
            .collect { q ->
                if (q.isBlank()) {
                    // A query cleared to blank empties the results once the debounce fires, and
                    // searching is reset so a spinner left over from an earlier search is cleared.
                    results = emptyList()
                    searching = false
                } else {
                    searching = true
                    // One call searches every entry and returns a single list in which each
                    // session is tagged with the node it came from.
                    results = ClusterClient.search(q, entries)
                    searching = false
                }
            }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = IMakeColors.background,
    ) {
        Column(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(horizontal = 18.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SheetTitle(stringResource(R.string.search_title), searching)
            // Each keystroke writes query, which is the state snapshotFlow reads; the results only
            // follow after the debounce.
            SheetTextField(query, { query = it }, stringResource(R.string.search_placeholder))
            // The empty state needs a non-blank query, no results and no search in flight. Until
            // the debounced search returns, the previous results stay on screen.
            if (query.isNotBlank() && results.isEmpty() && !searching) {
                EmptyState(
                    icon = Icons.Filled.Search,
                    title = stringResource(R.string.search_empty_title),
                    subtitle = stringResource(R.string.search_empty_subtitle),
                    modifier = Modifier.heightIn(min = 200.dp),
                )
            }
            LazyColumn(
                modifier = Modifier.heightIn(max = 440.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                // Rows are keyed by session id alone, so the rule that LazyColumn keys be unique
                // requires session ids to be distinct across all nodes in the results.
                items(results, key = { it.session.id }) { t ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(IMakeColors.cardFill)
                            .border(1.dp, IMakeColors.cardStroke, RoundedCornerShape(10.dp))
                            .clickable { onOpen(t) }
                            .padding(horizontal = 11.dp, vertical = 9.dp),
                        horizontalArrangement = Arrangement.spacedBy(9.dp),
                    ) {
                        // The node's label is shown as a chip before the session, because results
                        // from different nodes are mixed in one list.
                        Text(
                            t.entry.label,
                            color = IMakeColors.accent, fontSize = 9.5.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .clip(RoundedCornerShape(5.dp))
                                .background(IMakeColors.accent.copy(alpha = 0.13f))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                        )
                        // The second line falls back from the preview to the model name, and to an
                        // empty line when the model is null.
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(t.session.title, color = IMakeColors.textPrimary, fontSize = 12.5.sp, maxLines = 1)
                            Text(
                                t.session.preview.ifBlank { t.session.model.orEmpty() },
                                color = IMakeColors.textSecondary, fontSize = 10.5.sp, maxLines = 1,
                            )
                        }
                        // An updatedAt that does not parse falls back to createdAt, and then to no text.
                        Text(t.session.updatedAtMillis.formatAge(), color = IMakeColors.textSecondary, fontSize = 10.sp)
                    }
                }
            }
        }
    }
}

// ✦ ─── Releases ──────────────────────────────────────────────────────────────

@Composable
fun ReleasesSheet(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var releases by remember { mutableStateOf<List<ReleaseItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }

    LaunchedEffect(Unit) {
        // Unlike the other sheets, this call has no runCatching around it; loading is cleared only
        // after it returns.
        releases = ClusterClient.fetchReleases()
        loading = false
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = IMakeColors.background,
    ) {
        Column(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(horizontal = 18.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SheetTitle(stringResource(R.string.releases_title), loading)
            if (releases.isEmpty() && !loading) {
                EmptyState(
                    icon = Icons.Filled.NewReleases,
                    title = stringResource(R.string.releases_empty_title),
                    subtitle = stringResource(R.string.releases_empty_subtitle),
                    modifier = Modifier.heightIn(min = 200.dp),
                )
            }
            LazyColumn(
                modifier = Modifier.heightIn(max = 440.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                // Rows are keyed by slug plus version, so two versions of one model get two rows.
                // In the chip, known roles are localized, a blank role shows as "model", and any
                // other role is shown as given, all in the accent color.
                items(releases, key = { it.slug + it.version }) { r ->
                    val (chipText, chipColor) = when (r.role) {
                        "new" -> stringResource(R.string.release_role_new) to IMakeColors.running
                        "nsfw" -> stringResource(R.string.release_role_nsfw) to IMakeColors.danger
                        "uncensored" -> stringResource(R.string.release_role_uncensored) to IMakeColors.spark
                        else -> r.role.ifBlank { "model" } to IMakeColors.accent
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(IMakeColors.cardFill)
                            .border(1.dp, IMakeColors.cardStroke, RoundedCornerShape(10.dp))
                            .clickable {
                                // Taps open the release URL in an external app with
                                // FLAG_ACTIVITY_NEW_TASK; any exception from startActivity is
                                // dropped by runCatching.
                                runCatching {
                                    context.startActivity(
                                        Intent(Intent.ACTION_VIEW, Uri.parse(r.url))
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                    )
                                }
                            }
                            .padding(horizontal = 11.dp, vertical = 9.dp),
                        horizontalArrangement = Arrangement.spacedBy(9.dp),
                    ) {
                        Text(
                            chipText.uppercase(), color = chipColor, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .clip(RoundedCornerShape(5.dp))
                                .background(chipColor.copy(alpha = 0.14f))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                        )
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            // listOfNotNull drops a null name or version, so a missing version
                            // gives just the name with no dangling separator, and both present
                            // give, for example, "Foo · 2.1".
                            Text(listOfNotNull(r.name, r.version).joinToString(" · "), color = IMakeColors.textPrimary, fontSize = 12.5.sp, maxLines = 1)
                            // The note is shown when present; otherwise the repo fills the second
                            // line.
                            Text(r.note.ifBlank { r.repo }, color = IMakeColors.textSecondary, fontSize = 10.5.sp, maxLines = 1)
                        }
                        Icon(Icons.Filled.OpenInNew, null, tint = IMakeColors.accent, modifier = Modifier.size(13.dp))
                    }
                }
            }
        }
    }
}

// ✦ ─── shared helpers ────────────────────────────────────────────────────────

@Composable
private fun SheetTitle(title: String, loading: Boolean) {
    // The title takes all the width left over through weight(1f), which keeps the spinner pinned
    // to the right edge.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = IMakeColors.textPrimary, fontSize = 19.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = IMakeColors.accent, strokeWidth = 2.dp)
        }
    }
}

/**
 * Uses binary units, checking the largest first. GB and MB get one decimal through String.format,
 * which uses the default locale, so the separator may be a comma. KB uses integer division and
 * truncates, so 1536 gives "1 KB" while 1_572_864 gives "1.5 MB". Values below 1024, including 0
 * and negatives, print as raw bytes.
 */
private fun formatBytes(bytes: Long): String = when {
    bytes >= 1_073_741_824 -> "%.1f GB".format(bytes / 1_073_741_824.0)
    bytes >= 1_048_576 -> "%.1f MB".format(bytes / 1_048_576.0)
    bytes >= 1024 -> "${bytes / 1024} KB"
    else -> "$bytes B"
}

/**
 * One archived session: its label, last reply and archive age, with restore and delete-for-good
 * buttons. Both take the row out of [sessionsState]'s list once the server has done it.
 */
@Composable
internal fun ArchivedSessionRow(
    session: ArchivedSession,
    scope: CoroutineScope,
    entry: ServerEntry,
    sessionsState: MutableState<List<ArchivedSession>>,
) {
    // There is no end padding, so the trailing icon buttons sit against the card edge and rely on
    // their own touch padding.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(IMakeColors.cardFill)
            .border(1.dp, IMakeColors.cardStroke, RoundedCornerShape(10.dp))
            .padding(start = 11.dp, top = 4.dp, bottom = 4.dp),
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(session.label, color = IMakeColors.textPrimary, fontSize = 12.5.sp, maxLines = 1)
            Text(session.lastResponse, color = IMakeColors.textSecondary, fontSize = 10.5.sp, maxLines = 1)
        }
        // A null archive time becomes 0 in formatAge, which passes 0 to Dates.ago.
        Text(session.archivedAtMillis.formatAge(), color = IMakeColors.textSecondary, fontSize = 10.sp)
        // Restore gets the same scope, node entry and list holder as the delete button below.
        IconButton(onClick = ArchiveRestoreAction(scope, session, entry, sessionsState)) { RestoreIcon() }
        // Deleting for good drops the row only once the server has deleted it.
        IconButton(onClick = {
            scope.launch {
                // The filter reads sessionsState.value when the delete succeeds, not a list
                // captured earlier, so removals made meanwhile by other rows are kept. On failure
                // the row stays and nothing is shown.
                runCatching { ClusterClient.permanentlyDeleteArchivedSession(session.id, entry) }
                    .onSuccess { sessionsState.value = sessionsState.value.filterNot { it.id == session.id } }
            }
        }) {
            // The delete icon carries a content description for accessibility and is tinted with
            // the danger color.
            Icon(Icons.Filled.DeleteForever, stringResource(R.string.action_delete), tint = IMakeColors.danger, modifier = Modifier.size(18.dp))
        }
    }
}

/** Opens a finished download's URL (see [ClusterClient.downloadUrl]) in whatever app handles it. */
internal fun downloadViewIntent(item: DownloadItem): Intent =
    Intent(Intent.ACTION_VIEW, ClusterClient.downloadUrl(item)?.let(Uri::parse))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

/** Icon for a download's model category; unknown categories get the generic model chip. */
internal fun modelDesignIcon(category: String): ImageVector = when (category.lowercase()) {
    "image" -> Icons.Filled.Image
    "video" -> Icons.Filled.Movie
    "audio", "tts", "speech" -> Icons.Filled.GraphicEq
    else -> Icons.Filled.Memory
}

/** Time since the given millis, as [Dates.ago] words it; null or 0 gives no text. */
private fun Long?.formatAge(): String = Dates.ago(this ?: 0L)
