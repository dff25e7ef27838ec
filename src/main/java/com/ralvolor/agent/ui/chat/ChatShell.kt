/*
 * Runs the chat screen: ChatShell keeps the chosen tab and two sheet slots, one for a session to
 * open and one for a new-session draft. It turns each pending value from DeepLinkRouter into a tab
 * change or a filled slot, then consumes the value. SessionsTab reads the session, node, computer
 * and hidden-server flows, filters and sorts them into rows, and wires row actions and header
 * buttons to its own sheet flags or to the slots it receives. Sheets are composed after the
 * layout, so they draw over the current tab, and clearing a slot closes its sheet. The smaller
 * composables draw the picker, the header counts, the placeholders and the rows.
 */
package com.ralvolor.agent.ui.chat

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvolor.agent.R
import com.ralvolor.agent.core.AppFeatureFlags
import com.ralvolor.agent.core.Dates
import com.ralvolor.agent.data.AgentSession
import com.ralvolor.agent.data.AuthManager
import com.ralvolor.agent.data.ClusterClient
import com.ralvolor.agent.data.ClusterPoller
import com.ralvolor.agent.data.CloudSessionStore
import com.ralvolor.agent.data.DeepLinkRouter
import com.ralvolor.agent.data.ServerEntry
import com.ralvolor.agent.data.SessionDigest
import com.ralvolor.agent.data.SessionStore
import com.ralvolor.agent.data.TaggedSession
import com.ralvolor.agent.data.pollSessions
import com.ralvolor.agent.ui.StatusDot
import com.ralvolor.agent.ui.assistant.AssistantSheet
import com.ralvolor.agent.ui.browse.DownloadsSheet
import com.ralvolor.agent.ui.browse.ReleasesSheet
import com.ralvolor.agent.ui.browse.SearchSheet
import com.ralvolor.agent.ui.digest.SummaryScreen
import com.ralvolor.agent.ui.machines.MachinesTab
import com.ralvolor.agent.ui.settings.SettingsTab
import com.ralvolor.agent.ui.theme.IMakeColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** What the new-session composer opens with: shared text and shared files. */
private class NewSessionDraft(val text: String = "", val uris: List<Uri> = emptyList())

/**
 * The chat screen: the sessions, summary, machines and settings tabs over a bottom bar whose last
 * item returns to the menu. It takes the deep links AppRoot routes here.
 */
@Composable
fun ChatShell(onBack: () -> Unit) {
    /**
     * rememberSaveable keeps the tab across activity recreation. The two sheet slots below use
     * plain remember, so an open sheet does not survive recreation.
     */
    var tab by rememberSaveable { mutableStateOf(ChatTab.SESSIONS) }
    /**
     * A non-null value shows ConversationSheet at the end of ChatShell. Session links set it here,
     * and SessionsTab sets it from row taps and search results.
     */
    val openTarget = remember { mutableStateOf<TaggedSession?>(null) }
    /**
     * A non-null draft shows NewSessionSheet with the draft's text and uris. Links, shares and the
     * floating button in SessionsTab set it.
     */
    val newSession = remember { mutableStateOf<NewSessionDraft?>(null) }

    /**
     * Each router value is collected as Compose state, so the LaunchedEffect keyed on it restarts
     * whenever the value changes.
     */
    val pendingSessionId by DeepLinkRouter.pendingSessionId.collectAsState()
    val pendingNewSession by DeepLinkRouter.pendingNewSession.collectAsState()
    val pendingVoiceCall by DeepLinkRouter.pendingVoiceCall.collectAsState()
    val pendingInviteCode by DeepLinkRouter.pendingInviteCode.collectAsState()
    val sharedText by DeepLinkRouter.sharedText.collectAsState()
    val sharedStreamUri by DeepLinkRouter.sharedStreamUri.collectAsState()

    // A session link opens that session. The list may not hold it yet, nor on a cold start the
    // computers, so one refresh of both runs before it is opened on the active computer as a bare id.
    LaunchedEffect(pendingSessionId) {
        // A null id, as when no link is pending, does nothing.
        val id = pendingSessionId ?: return@LaunchedEffect
        tab = ChatTab.SESSIONS
        // The second lookup runs only after a miss. For example, a link to a session created a
        // moment ago on another computer misses the cached list, so the nodes and sessions are
        // refreshed and the lookup runs once more.
        val found = findSession(id) ?: run { ClusterPoller.forceRefresh(); SessionStore.refreshAll(); findSession(id) }
        // If the session is still not found, a session holding only the id is tagged with the
        // active entry. ChatSheet then loads its detail from that computer.
        openTarget.value = found ?: TaggedSession(AgentSession(id = id), SessionStore.activeEntry.value)
        // The link is consumed only after openTarget is set, which is after any refresh above has
        // finished.
        DeepLinkRouter.consumeSession()
    }
    LaunchedEffect(pendingNewSession) {
        // This value is a Boolean, and false does nothing.
        if (!pendingNewSession) return@LaunchedEffect
        tab = ChatTab.SESSIONS
        // An empty draft makes ChatSheet fall back to the saved new-session draft, because it
        // loads DraftStore only when the initial text is empty.
        newSession.value = NewSessionDraft()
        DeepLinkRouter.consumeNewSession()
    }
    // Shared text and a shared file start a new session with both already in the composer.
    LaunchedEffect(sharedText, sharedStreamUri) {
        // Either value alone is enough. Text with no file gives a draft with no uris, and a file
        // with no text gives an empty text.
        if (sharedText == null && sharedStreamUri == null) return@LaunchedEffect
        tab = ChatTab.SESSIONS
        // A missing text becomes "", which lets the composer show the saved draft. listOfNotNull
        // gives zero or one uri.
        newSession.value = NewSessionDraft(sharedText.orEmpty(), listOfNotNull(sharedStreamUri))
        DeepLinkRouter.consumeShare()
    }
    // The summary tab starts the call and, where friends show, the settings tab fills its redeem
    // field; each consumes its own link.
    LaunchedEffect(pendingVoiceCall) { if (pendingVoiceCall) tab = ChatTab.SUMMARY }
    LaunchedEffect(pendingInviteCode) {
        // With the friends flag off, the tab stays as it is and this effect consumes nothing.
        if (pendingInviteCode != null && AppFeatureFlags.FRIENDS_TAB_ENABLED) tab = ChatTab.SETTINGS
    }

    /**
     * The zero content insets leave window insets to each tab. SessionsTab, for example, applies
     * statusBarsPadding itself.
     */
    Scaffold(
        containerColor = IMakeColors.background,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        bottomBar = {
            NavigationBar(containerColor = IMakeColors.cardFill) {
                // There is one item per ChatTab entry, in declaration order. A tap sets the
                // saveable tab.
                ChatTab.entries.forEach { t ->
                    NavigationBarItem(
                        selected = tab == t,
                        onClick = { tab = t },
                        icon = { Icon(t.icon, contentDescription = null) },
                        label = { Text(stringResource(t.titleRes), fontSize = 11.sp) },
                    )
                }
                // The menu item is never shown as selected. It calls onBack and does not change
                // the tab.
                NavigationBarItem(
                    selected = false,
                    onClick = onBack,
                    icon = { Icon(Icons.Filled.Apps, contentDescription = null) },
                    label = { Text(stringResource(R.string.tab_menu), fontSize = 11.sp) },
                )
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Only the current tab is composed. Leaving one disposes its remembered state and
            // cancels its effects, which stops the polling in SessionsTab.
            when (tab) {
                ChatTab.SESSIONS -> SessionsTab(openTarget, newSession)
                ChatTab.SUMMARY -> SummaryScreen()
                ChatTab.MACHINES -> MachinesTab()
                ChatTab.SETTINGS -> SettingsTab()
            }
        }
    }

    /**
     * Dismissing the sheet clears the slot, and clearing the slot removes the sheet from
     * composition.
     */
    openTarget.value?.let { ConversationSheet(it) { openTarget.value = null } }
    /**
     * The draft's text and uris become the composer's initial text and attachments.
     */
    newSession.value?.let { NewSessionSheet({ newSession.value = null }, it.text, it.uris) }
}

/** A session by id from every computer's list, or from this device's builds. */
private fun findSession(id: String): TaggedSession? =
    SessionStore.allSessions.value.firstOrNull { it.session.id == id }
        ?: CloudSessionStore.session(id)?.let { TaggedSession(it, ServerEntry.thisDevice) }

/** The sessions tab: header counts, the computer picker and every session row. */
@Composable
private fun SessionsTab(
    openTarget: MutableState<TaggedSession?>,
    newSession: MutableState<NewSessionDraft?>,
) {
    // This scope belongs to the tab's composition. Refresh and archive coroutines launched from it
    // are cancelled when the tab is left.
    val scope = rememberCoroutineScope()
    // tagged and nodes stay as State objects instead of delegated values, and are handed to
    // ClusterHeaderItem as such.
    val tagged = SessionStore.allSessions.collectAsState()
    val nodes = ClusterPoller.nodes.collectAsState()
    val entries by SessionStore.entries.collectAsState()
    val active by SessionStore.activeEntry.collectAsState()
    // Ids in this set are left out of the all-computers view. The single-computer view does not
    // check it.
    val hidden by ClusterClient.hiddenServerIds.collectAsState()
    val userId by AuthManager.userId.collectAsState()
    // isLoading starts true and turns false once, after the first refresh. EmptyStateItem receives
    // it.
    val isLoading = remember { mutableStateOf(true) }
    // The pull indicator reads this flag, and both refresh entry points pass it to
    // refreshWithIndicator.
    val refreshing = remember { mutableStateOf(false) }
    // True shows every computer's sessions; false only the active computer's.
    var showAll by rememberSaveable { mutableStateOf(true) }
    // A non-null value opens RenameSheet, which is composed after the list.
    val renameTarget = remember { mutableStateOf<TaggedSession?>(null) }
    // A non-null value opens AutomationSheet, and dismissing it clears the value.
    val automationTarget = remember { mutableStateOf<TaggedSession?>(null) }
    // These four flags use plain remember, so the search, assistant, downloads and releases sheets
    // close on recreation.
    var showSearch by remember { mutableStateOf(false) }
    var showAssistant by remember { mutableStateOf(false) }
    var showDownloads by remember { mutableStateOf(false) }
    var showReleases by remember { mutableStateOf(false) }

    // One refresh on entry ends the skeleton, then the list polls while the tab is shown.
    LaunchedEffect(Unit) {
        // Only the first refresh ends the skeleton. Later refreshes never set isLoading again.
        refreshSessions()
        isLoading.value = false
        // The first poll starts 10,000 ms after the initial refresh. Both steps run inside this
        // effect and stop when the tab leaves composition.
        delay(10_000L)
        pollSessions()
    }

    // Suppose showAll is true and hidden holds "b". Sessions from computers "a" and "c" are kept.
    // With showAll false, only the active computer's sessions are kept, even if that computer is
    // hidden. Rows sort newest updatedAtMillis first.
    val rows = tagged.value
        .filter { if (showAll) it.entry.id !in hidden else it.entry.id == active.id }
        .sortedByDescending { it.session.updatedAtMillis }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        ScreenHeader(stringResource(R.string.home_title)) {
            IconButton(onClick = { showSearch = true }) {
                Icon(Icons.Filled.Search, stringResource(R.string.action_search))
            }
            IconButton(onClick = { showAssistant = true }) {
                Icon(Icons.Filled.AutoAwesome, stringResource(R.string.action_assistant))
            }
            IconButton(onClick = { showDownloads = true }) {
                Icon(Icons.Filled.Download, stringResource(R.string.action_downloads))
            }
            // The releases button appears only when releasesEnabled accepts the current userId.
            // Since userId is collected, the check reruns when it changes.
            if (AppFeatureFlags.releasesEnabled(userId)) {
                IconButton(onClick = { showReleases = true }) {
                    Icon(Icons.Filled.NewReleases, stringResource(R.string.releases_title))
                }
            }
            // This button and the pull gesture share the refreshing state through
            // refreshWithIndicator, so both show the same indicator.
            IconButton(onClick = { scope.launch { refreshWithIndicator(refreshing) } }) {
                Icon(Icons.Filled.Refresh, stringResource(R.string.action_refresh))
            }
        }
        // The label is either the all-computers text or the active entry's label. The entry list
        // is read again only when entries or hidden change.
        ComputerPicker(
            label = if (showAll) stringResource(R.string.home_all_servers) else active.label,
            entries = remember(entries, hidden) { SessionStore.visibleEntries },
            onAll = { showAll = true },
            onEntry = { showAll = false; SessionStore.switchEntry(it) },
        )
        // weight(1f) gives the list and the floating button the height left under the header and
        // the picker.
        Box(Modifier.weight(1f)) {
            PullToRefreshBox(
                isRefreshing = refreshing.value,
                onRefresh = { scope.launch { refreshWithIndicator(refreshing) } },
                modifier = Modifier.fillMaxSize(),
            ) {
                // The 88 dp bottom padding lets the last row scroll clear of the floating button.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 88.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The cluster header is always the first item, even when no rows match.
                    item { ClusterHeaderItem(tagged, nodes) }
                    // An empty filtered list shows EmptyStateItem both while loading and after a
                    // load that found nothing.
                    if (rows.isEmpty()) {
                        item { EmptyStateItem(isLoading) }
                    } else {
                        // Each key joins the entry id and the session id with a slash. Two
                        // computers that hold the same session id therefore still give distinct
                        // keys.
                        items(
                            rows.size,
                            key = KeyAt({ "${it.entry.id}/${it.session.id}" }, rows),
                            contentType = ContentTypeAt(NullContentType, rows),
                        ) { index ->
                            val row = rows[index]
                            SessionRow(
                                row,
                                onOpen = OpenSessionAction(row, openTarget),
                                onRename = RenameSessionAction(row, renameTarget),
                                onAutomate = AutomationSessionAction(row, automationTarget),
                                onArchive = ArchiveSessionAction(scope, row),
                            )
                        }
                    }
                }
            }
            // The floating button fills the same newSession slot as links and shares, so ChatShell
            // draws the sheet.
            ExtendedFloatingActionButton(
                onClick = { newSession.value = NewSessionDraft() },
                icon = { Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.home_new_session)) },
                text = { Text(stringResource(R.string.home_new_session)) },
                containerColor = IMakeColors.accent,
                contentColor = IMakeColors.textPrimary,
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            )
        }
    }

    // These sheets are composed after the Column, so they draw over the list.
    renameTarget.value?.let { RenameSheet(it) { renameTarget.value = null } }
    automationTarget.value?.let { AutomationSheet(it) { automationTarget.value = null } }
    if (showSearch) {
        // Choosing a result closes search first, then opens the session through the shared
        // openTarget slot.
        SearchSheet(onDismiss = { showSearch = false }, onOpen = { showSearch = false; openTarget.value = it })
    }
    if (showAssistant) AssistantSheet(onDismiss = { showAssistant = false })
    if (showDownloads) DownloadsSheet(onDismiss = { showDownloads = false })
    if (showReleases) ReleasesSheet(onDismiss = { showReleases = false })
}

/** The row choosing whose sessions the list shows: every computer, or one made active. */
@Composable
private fun ComputerPicker(
    label: String,
    entries: List<ServerEntry>,
    onAll: () -> Unit,
    onEntry: (ServerEntry) -> Unit,
) {
    // Each picker keeps its own open flag.
    var open by remember { mutableStateOf(false) }
    Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
        // The whole pill, label and arrow together, is the tap target that opens the menu.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(IMakeColors.card)
                .clickable { open = true }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(label, color = IMakeColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Icon(Icons.Filled.ExpandMore, null, Modifier.size(16.dp), IMakeColors.textTertiary)
        }
        // The menu anchors to the enclosing Box, so it drops from the pill.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.home_all_servers)) },
                onClick = { open = false; onAll() },
            )
            // Each item closes the menu before it reports its entry. Items follow the order of the
            // list passed in.
            entries.forEach { entry ->
                DropdownMenuItem(text = { Text(entry.label) }, onClick = { open = false; onEntry(entry) })
            }
        }
    }
}

/** Sessions, running sessions and online computers, in one line. */
@Composable
fun ClusterHeader(total: Int, running: Int, online: Int) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The count is passed both as the plural quantity and as the format argument. For example,
        // 1 selects the singular form.
        Text(pluralStringResource(R.plurals.home_session_count, total, total), color = IMakeColors.textSecondary, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // The dot uses the running colour only when at least one session runs, and the idle
            // colour at zero.
            StatusDot(if (running > 0) IMakeColors.running else IMakeColors.idle)
            Text(pluralStringResource(R.plurals.home_active_count, running, running), color = IMakeColors.textSecondary, fontSize = 12.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // The dot uses the done colour when at least one computer is online, and the idle
            // colour at zero.
            StatusDot(if (online > 0) IMakeColors.done else IMakeColors.idle)
            Text(pluralStringResource(R.plurals.home_node_count, online, online), color = IMakeColors.textSecondary, fontSize = 12.sp)
        }
    }
}

/** Grey placeholder rows shown while the first load runs. */
@Composable
fun SessionListSkeleton() {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Four fixed 64 dp placeholders are shown, whatever the real session count is.
        repeat(4) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(IMakeColors.card),
            )
        }
    }
}

/** One session: title, computer, state, the user's pending text or the last reply, and age. */
@Composable
private fun SessionRow(
    row: TaggedSession,
    onOpen: () -> Unit,
    onRename: () -> Unit,
    onAutomate: () -> Unit,
    onArchive: () -> Unit,
) {
    val session = row.session
    // The state string sets both the dot colour and the middle part of the meta line.
    val state = SessionDigest.state(session)
    val pending = session.pendingUserPreview
    // Each row keeps its own overflow-menu flag.
    var menu by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(IMakeColors.card)
            .clickable(onClick = onOpen)
            .padding(start = 14.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                StatusDot(stateColor(state))
                // weight(1f, fill = false) lets a long title shrink and ellipsize, while a short
                // one takes only its own width.
                Text(
                    session.displayTitle,
                    color = IMakeColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false),
                )
            }
            // Blank parts are dropped before joining. An empty state with label "Studio" gives
            // "Studio · " followed by the age, not two separators.
            Text(
                listOf(row.entry.label, state, Dates.ago(session.updatedAtMillis)).filter { it.isNotBlank() }.joinToString(" · "),
                color = IMakeColors.textTertiary, fontSize = 11.sp, maxLines = 1,
            )
            // The user's text still waiting on the agent wins over the last reply.
            if (pending != null) {
                // The pending text is shown after the localized prefix and cut at two lines.
                Text(
                    "${stringResource(R.string.home_you_prefix)} $pending",
                    color = IMakeColors.textSecondary, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                Text(stringResource(R.string.home_waiting_for_agent), color = IMakeColors.waiting, fontSize = 11.sp)
            } else if (session.preview.isNotEmpty()) {
                Text(session.preview, color = IMakeColors.textSecondary, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        // Each menu item closes the menu before it calls its action.
        Box {
            IconButton(onClick = { menu = true }) { Icon(Icons.Filled.MoreVert, null, tint = IMakeColors.textTertiary) }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(text = { Text(stringResource(R.string.action_rename)) }, onClick = { menu = false; onRename() })
                DropdownMenuItem(text = { Text(stringResource(R.string.action_automate)) }, onClick = { menu = false; onAutomate() })
                DropdownMenuItem(text = { Text(stringResource(R.string.action_archive)) }, onClick = { menu = false; onArchive() })
            }
        }
    }
}

/**
 * Only these four strings have their own colour. Any other state, including an empty one, uses the
 * idle colour.
 */
private fun stateColor(state: String) = when (state) {
    "running" -> IMakeColors.running
    "waiting" -> IMakeColors.waiting
    "failed" -> IMakeColors.failed
    "finished" -> IMakeColors.done
    else -> IMakeColors.idle
}
