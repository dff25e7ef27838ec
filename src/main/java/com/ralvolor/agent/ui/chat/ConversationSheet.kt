/*
 * One bottom sheet serves both an existing session's conversation and a new session's composer.
 * Both public entry points call ChatSheet, which holds the session id and target computer as
 * mutable state, so the first send turns the composer into that session's conversation. Sessions
 * on this device are read from CloudSessionStore. Sessions on other computers are loaded through
 * ClusterClient.fetchSessionDetail in pages of PAGE_TURNS and updated live from HubRealtimeService
 * chunks. Sending routes to one of four create or follow-up calls, depending on whether an id
 * exists and where the computer is. Conversation and its helpers draw history, streamed text, the
 * working row, queued messages and attachment pills.
 */
package com.ralvolor.agent.ui.chat

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.ralvolor.agent.R
import com.ralvolor.agent.core.HttpError
import com.ralvolor.agent.data.AgentSession
import com.ralvolor.agent.data.AttachedFile
import com.ralvolor.agent.data.AuthManager
import com.ralvolor.agent.data.ChatMessage
import com.ralvolor.agent.data.CloudSessionStore
import com.ralvolor.agent.data.ClusterClient
import com.ralvolor.agent.data.ConsentRequiredException
import com.ralvolor.agent.data.ConsentStore
import com.ralvolor.agent.data.DraftStore
import com.ralvolor.agent.data.EntitlementManager
import com.ralvolor.agent.data.HubRealtimeService
import com.ralvolor.agent.data.MessageParser
import com.ralvolor.agent.data.ServerEntry
import com.ralvolor.agent.data.SessionArtifact
import com.ralvolor.agent.data.SessionMode
import com.ralvolor.agent.data.SessionStore
import com.ralvolor.agent.data.SiteImage
import com.ralvolor.agent.data.SiteModel
import com.ralvolor.agent.data.TaggedSession
import com.ralvolor.agent.data.TargetPlatform
import com.ralvolor.agent.ui.consent.AiDataSharingConsentSheet
import com.ralvolor.agent.ui.theme.IMakeColors
import com.ralvolor.agent.voice.Dictation
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/** Turns fetched per page of history. */
private const val PAGE_TURNS = 20

/** A session's conversation and composer, opened over the current screen. */
@Composable
fun ConversationSheet(tagged: TaggedSession, onDismiss: () -> Unit) {
    // The existing session and its computer become ChatSheet's starting id and entry.
    ChatSheet(tagged, onDismiss)
}

/**
 * The composer for a new session, pre-filled with [text] and the files at [uris]. Once sent, the
 * new session's conversation takes over the sheet.
 */
@Composable
internal fun NewSessionSheet(onDismiss: () -> Unit, text: String = "", uris: List<Uri> = emptyList()) {
    // A null session makes ChatSheet start with no id, which shows the new-session intro.
    ChatSheet(null, onDismiss, text, uris)
}

/** The conversation of [tagged], or a new session's composer when it is null. */
@Composable
private fun ChatSheet(
    tagged: TaggedSession?,
    onDismiss: () -> Unit,
    initialText: String = "",
    initialUris: List<Uri> = emptyList(),
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // skipPartiallyExpanded opens the sheet at full height, with no half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // A null id means a new session. The first send sets it, which swaps the intro for
    // Conversation and restarts every effect keyed on the id.
    val sessionId = remember { mutableStateOf(tagged?.session?.id) }
    // A new session starts on the active computer. The intro's picker can change it until the
    // first send.
    val entry = remember { mutableStateOf(tagged?.entry ?: SessionStore.activeEntry.value) }
    // detail holds the remote copy. It starts as the listed session and is then replaced by loads,
    // sends and created sessions.
    var detail by remember { mutableStateOf(tagged?.session) }
    // While this is non-null, running is true. In this file only StreamChunkCollector receives it.
    val streamingTurn = remember { mutableStateOf<Int?>(null) }
    val streamingText = remember { mutableStateOf("") }
    val streamingActivity = remember { mutableStateOf("") }
    val isCancelling = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // A snapshot state list is used so that adding or removing a file recomposes the chips and the
    // send button.
    val attachments = remember { mutableStateListOf<AttachedFile>() }
    // The key is recomputed on every composition. It changes from NEW_SESSION_KEY to the new id
    // once a first send succeeds.
    val draftKey = sessionId.value ?: DraftStore.NEW_SESSION_KEY
    // Initial text wins over a saved draft. Because the state is remembered without a key, the
    // text is not reloaded when draftKey changes.
    var text by remember { mutableStateOf(initialText.ifEmpty { DraftStore.load(draftKey) }) }
    var sending by remember { mutableStateOf(false) }
    var loadingEarlier by remember { mutableStateOf(false) }
    var showConsent by remember { mutableStateOf(false) }
    var showPastebin by remember { mutableStateOf(false) }
    // New-session options.
    var mode by remember { mutableStateOf(SessionMode.AGENT) }
    var platform by remember { mutableStateOf<TargetPlatform?>(null) }
    var workspace by remember { mutableStateOf<String?>(null) }
    var optionsExpanded by remember { mutableStateOf(false) }

    val thisDevice = entry.value.isThisDevice
    val sites by CloudSessionStore.sites.collectAsState()
    val all by SessionStore.allSessions.collectAsState()
    val entries by SessionStore.entries.collectAsState()
    // This device's conversation lives in CloudSessionStore; other computers' comes from
    // fetchSessionDetail.
    val shown: AgentSession? = if (thisDevice) {
        // For this device, the site whose agentId matches the id is found and its session read
        // from CloudSessionStore. This yields null with no id or no matching site.
        sessionId.value?.let { id -> sites.firstOrNull { it.agentId == id }?.let { CloudSessionStore.session(it) } }
    } else detail
    // The list's copy of the session supplies updatedAt and isRunningNow even when detail is
    // stale.
    val live = all.firstOrNull { it.session.id == sessionId.value }?.session
    // For another computer, the list copy is preferred and detail is the fallback. If the list
    // says running but detail does not, running is true.
    val running = streamingTurn.value != null || (if (thisDevice) shown else live ?: shown)?.isRunningNow == true

    // Nothing is loaded without an id or on this device. A failure sets the error message and
    // leaves detail unchanged.
    suspend fun reload() {
        val id = sessionId.value ?: return
        if (entry.value.isThisDevice) return
        // Only the newest PAGE_TURNS turns are fetched, and detail is replaced whole, so pages
        // added by loadEarlier are dropped on each reload.
        runCatching { ClusterClient.fetchSessionDetail(id, entry.value, limit = PAGE_TURNS) }
            .onSuccess { detail = it }
            .onFailure { errorMessage.value = it.message }
    }

    // Loads the history, and again whenever the list reports the session changed.
    LaunchedEffect(sessionId.value, live?.updatedAt, live?.isRunningNow) { reload() }

    // Live reply: the session's chunks stream in until its turn is done, then the history reloads.
    LaunchedEffect(sessionId.value) {
        // With no id yet, no stream is followed. Once a first send sets the id, the effect
        // restarts.
        val id = sessionId.value ?: return@LaunchedEffect
        SessionStore.setFocused(id)
        if (entry.value.isThisDevice) {
            // This device's sessions resume through CloudSessionStore and never collect hub
            // chunks.
            CloudSessionStore.resumeIfRunning(id)
            return@LaunchedEffect
        }
        HubRealtimeService.subscribe(id)
        val collector = StreamChunkCollector(sessionId, streamingTurn, streamingText, streamingActivity)
        // Collection lasts until the effect is cancelled, either by a change of id or by the sheet
        // leaving composition.
        HubRealtimeService.chunks.collect { chunk ->
            collector.emit(chunk)
            // Only a done chunk for the shown session triggers a reload. Chunks for other sessions
            // still go to the collector.
            if (chunk.done && chunk.sessionId == sessionId.value) reload()
        }
    }
    DisposableEffect(Unit) { SessionDisposable(sessionId) }

    // The draft is kept per session (or for the new session) as it is typed.
    LaunchedEffect(draftKey) {
        // There is one saver per key. collectLatest drops work for an older text when a newer one
        // arrives, and a key change restarts the effect with a new saver.
        val saver = DraftSaver(draftKey)
        snapshotFlow { text }.collectLatest { saver.emit(it) }
    }

    // Shared files arrive with a new session.
    LaunchedEffect(Unit) {
        // This runs once, at first composition. Later files come through addFiles.
        if (initialUris.isNotEmpty()) AttachmentLoader(initialUris, context, attachments, errorMessage).run()
    }

    // Dictated words are joined to the current text with a space, and blanks are dropped. Text
    // "fix" plus heard "the bug" gives "fix the bug", and empty text gives just the heard words.
    val dictation = remember { Dictation(context) { heard -> text = listOf(text, heard).filter { it.isNotBlank() }.joinToString(" ") } }
    DisposableEffect(dictation) { DictationDisposable(dictation) }
    val listening by dictation.isListening.collectAsState()
    // A denied permission does nothing. A granted one starts dictation at once.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) dictation.start()
    }

    // A cancelled picker returns an empty list, which is ignored.
    fun addFiles(uris: List<Uri>) {
        if (uris.isNotEmpty()) scope.launch { AttachmentLoader(uris, context, attachments, errorMessage).run() }
    }
    val pickFiles = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { addFiles(it) }
    val pickPhotos = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { addFiles(it) }
    // A null bitmap means the camera was cancelled. A picture is compressed to JPEG at quality 90
    // and named from the current millisecond.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap: Bitmap? ->
        if (bitmap != null) {
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            attachments.add(AttachedFile("photo-${System.currentTimeMillis()}.jpg", "image/jpeg", out.toByteArray()))
        }
    }

    // Text that is blank, or whitespace only, is replaced. Otherwise the paste goes on a new line.
    fun appendText(pasted: String) {
        text = if (text.isBlank()) pasted else text + "\n" + pasted
    }

    fun send() {
        val body = text.trim()
        // There must be text after trimming, or at least one file, and no send already in flight.
        if ((body.isEmpty() && attachments.isEmpty()) || sending) return
        // The entitlement check runs before any state changes, so a refused send leaves text,
        // files and error untouched.
        if (!EntitlementManager.canStartTurn) {
            EntitlementManager.presentPaywall()
            return
        }
        // The key is captured before the send. Creating a session sets an id, which changes
        // draftKey, but the draft to clear is the one that was typed into.
        val sentDraftKey = draftKey
        sending = true
        errorMessage.value = null
        scope.launch {
            try {
                val id = sessionId.value
                val target = entry.value
                val files = attachments.toList()
                // This device builds through CloudSessionStore, which takes photos only.
                val images = files.mapNotNull { if (it.mimeType.startsWith("image/")) SiteImage.from(it.bytes) else null }
                when {
                    // There are four cases: a new build here, a new session elsewhere, a follow-up
                    // here, and a follow-up elsewhere.
                    id == null && target.isThisDevice -> {
                        sessionId.value = CloudSessionStore.startBuild(
                            prompt = body, model = SiteModel.from(ClusterClient.selectedModel.value), images = images,
                        ).id
                    }
                    id == null -> {
                        // The platform's prompt and label are sent only in builder mode. The
                        // workspace is sent in either mode.
                        val builder = mode == SessionMode.BUILDER
                        val created = ClusterClient.createSession(
                            body, target, files,
                            customPrompt = platform?.takeIf { builder }?.promptInjection,
                            workspace = workspace,
                            promptTarget = platform?.takeIf { builder }?.label,
                        )
                        // The created session is shown at once, before the id-keyed effects reload
                        // it.
                        detail = created
                        sessionId.value = created.id
                    }
                    target.isThisDevice -> CloudSessionStore.sendFollowUp(id, body, images)
                    else -> detail = ClusterClient.sendMessage(id, body, target, files)
                }
                // A turn is recorded as consumed only after one of the calls above has returned.
                EntitlementManager.noteTurnConsumed(AuthManager.clusterUserId)
                // The text, files and draft are cleared only on success. After a failure they
                // stay, so the consent path can call send again unchanged.
                text = ""
                attachments.clear()
                DraftStore.clear(sentDraftKey)
                SessionStore.refreshAll()
            } catch (e: ConsentRequiredException) {
                showConsent = true
            } catch (e: HttpError) {
                // A quota error opens the paywall and leaves no error text. Any other HTTP error
                // shows its message.
                if (e.isQuotaExceeded) EntitlementManager.presentPaywall() else errorMessage.value = e.message
            } catch (e: Exception) {
                errorMessage.value = e.message ?: context.getString(R.string.chat_send_failed)
            }
            // sending is reset after success and after every caught failure.
            sending = false
        }
    }

    fun loadEarlier() {
        // Earlier pages need an id and a loaded detail. Without either, nothing is fetched.
        val id = sessionId.value ?: return
        val current = detail ?: return
        loadingEarlier = true
        scope.launch {
            runCatching {
                // The fetch asks for PAGE_TURNS turns before the oldest loaded one.
                ClusterClient.fetchSessionDetail(id, entry.value, limit = PAGE_TURNS, before = current.oldestLoadedTurn)
            }.onSuccess { earlier ->
                detail = (detail ?: current).let {
                    it.copy(
                        messages = earlier.messages + it.messages,
                        hasMoreMessages = earlier.hasMoreMessages,
                        oldestLoadedTurn = earlier.oldestLoadedTurn,
                    )
                }
            }.onFailure { errorMessage.value = it.message }
            loadingEarlier = false
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = IMakeColors.background) {
        Column(Modifier.fillMaxSize().navigationBarsPadding().imePadding()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    // With no session shown yet, the title is the new-chat text.
                    Text(
                        shown?.displayTitle ?: stringResource(R.string.chat_new_title),
                        color = IMakeColors.textPrimary, fontSize = 19.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                    )
                    Text(entry.value.label, color = IMakeColors.textSecondary, fontSize = 12.sp)
                }
                IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, stringResource(R.string.action_close)) }
            }

            Box(Modifier.weight(1f)) {
                // The intro shows until an id exists. After the first send, the same sheet shows
                // the conversation.
                if (sessionId.value == null) {
                    NewSessionIntro(
                        entries = remember(entries) { SessionStore.visibleEntries },
                        entry = entry.value,
                        mode = mode,
                        platform = platform,
                        workspace = workspace,
                        expanded = optionsExpanded,
                        onToggleExpanded = { optionsExpanded = !optionsExpanded },
                        onEntry = { entry.value = it; workspace = null },
                        onMode = { mode = it },
                        onPlatform = { platform = it },
                        onWorkspace = { workspace = it },
                    )
                } else {
                    Conversation(
                        session = shown,
                        running = running,
                        streamingText = streamingText.value,
                        streamingActivity = streamingActivity.value,
                        loadingEarlier = loadingEarlier,
                        onLoadEarlier = ::loadEarlier,
                        onRemoveQueued = { queueItemId ->
                            scope.launch {
                                // With no id the coroutine returns. The queue is reloaded whether
                                // or not the delete succeeded.
                                runCatching { ClusterClient.deleteQueueItem(sessionId.value ?: return@launch, queueItemId, entry.value) }
                                    .onFailure { errorMessage.value = it.message }
                                reload()
                            }
                        },
                        onOpenArtifact = { artifact ->
                            val url = artifact.url ?: artifact.slug?.let { "com.example.$it://" }
                            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                                .onFailure { errorMessage.value = it.message }
                        },
                    )
                }
            }

            // Composer.
            errorMessage.value?.let {
                Text(it, color = IMakeColors.failed, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            }
            if (isCancelling.value) {
                Text(stringResource(R.string.chat_cancelling), color = IMakeColors.textSecondary, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp))
            }
            // The pill row appears only while files are attached. Each close icon removes that
            // file.
            if (attachments.isNotEmpty()) {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Items come from a copy, so a removal during the pass does not change the
                    // list being drawn.
                    items(attachments.toList()) { file ->
                        Chip(file.name, if (file.mimeType.startsWith("image/")) Icons.Filled.Image else Icons.Filled.AttachFile) {
                            attachments.remove(file)
                        }
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // Only another computer can supply a screenshot. This device passes null, which
                // hides the item.
                AttachMenu(
                    screenshotFrom = entry.value.takeIf { !it.isThisDevice },
                    onFile = { pickFiles.launch("*/*") },
                    onPhoto = { pickPhotos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    onCamera = { takePhoto.launch(null) },
                    onPastePhone = {
                        val local = clipboard.getText()?.text
                        if (local.isNullOrBlank()) errorMessage.value = context.getString(R.string.chat_clipboard_empty)
                        else appendText(local)
                    },
                    onPasteComputer = { showPastebin = true },
                    onScreenshot = { from ->
                        scope.launch {
                            // The PNG bytes from that computer are attached under a name taken
                            // from the current millisecond.
                            runCatching { ClusterClient.fetchScreenshot(from) }
                                .onSuccess {
                                    attachments.add(AttachedFile("screenshot-${System.currentTimeMillis()}.png", "image/png", it))
                                    Toast.makeText(context, R.string.chat_screenshot_added, Toast.LENGTH_SHORT).show()
                                }
                                .onFailure { errorMessage.value = it.message }
                        }
                    },
                )
                // The field grows with its text up to 160 dp, then stops growing.
                SheetTextField(
                    text, { text = it }, stringResource(R.string.chat_placeholder),
                    modifier = Modifier.weight(1f).heightIn(max = 160.dp),
                )
                // A tap stops dictation while listening, starts it if the microphone is already
                // allowed, and otherwise asks for the permission.
                IconButton(onClick = {
                    when {
                        listening -> dictation.stop()
                        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                            PackageManager.PERMISSION_GRANTED -> dictation.start()
                        else -> micPermission.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }) {
                    Icon(
                        Icons.Filled.Mic, stringResource(R.string.chat_dictate),
                        tint = if (listening) IMakeColors.accent else IMakeColors.textSecondary,
                    )
                }
                // Stop appears only for a running turn of a session that exists, and stays
                // disabled while a cancel is in flight.
                if (running && sessionId.value != null) {
                    IconButton(
                        onClick = { scope.launch { CancelTurnAction(sessionId, isCancelling, entry, errorMessage).run() } },
                        enabled = !isCancelling.value,
                    ) { Icon(Icons.Filled.Stop, stringResource(R.string.chat_stop), tint = IMakeColors.failed) }
                }
                // This enabled check matches send's own guard. send also returns early on its own.
                IconButton(
                    onClick = ::send,
                    enabled = !sending && (text.isNotBlank() || attachments.isNotEmpty()),
                ) {
                    if (sending) CircularProgressIndicator(Modifier.size(20.dp), color = IMakeColors.accent, strokeWidth = 2.dp)
                    else Icon(Icons.AutoMirrored.Filled.Send, stringResource(R.string.chat_send), tint = IMakeColors.accent)
                }
            }
        }
    }

    if (showPastebin) {
        PastebinSheet(
            entries = remember(entries) { SessionStore.visibleEntries },
            onDismiss = { showPastebin = false },
            onPasteLocal = {
                val local = clipboard.getText()?.text
                if (local.isNullOrBlank()) errorMessage.value = context.getString(R.string.chat_clipboard_empty)
                else appendText(local)
            },
            onPasteEntry = { from ->
                scope.launch {
                    // The chosen computer's clipboard text is appended. A blank result shows the
                    // empty-clipboard message instead.
                    runCatching { ClusterClient.fetchClipboard(from) }
                        .onSuccess {
                            val pasted = it.text
                            if (pasted.isNullOrBlank()) errorMessage.value = context.getString(R.string.chat_clipboard_empty)
                            else appendText(pasted)
                        }
                        .onFailure { errorMessage.value = it.message }
                }
            },
        )
    }

    if (showConsent) {
        // Allowing records consent, then runs send again with the text and files still in place.
        AiDataSharingConsentSheet(
            onAllow = {
                showConsent = false
                ConsentStore.grant()
                send()
            },
            onCancel = { showConsent = false },
        )
    }
}

/** The messages, the reply streaming in, and the queued messages. */
@Composable
private fun Conversation(
    session: AgentSession?,
    running: Boolean,
    streamingText: String,
    streamingActivity: String,
    loadingEarlier: Boolean,
    onLoadEarlier: () -> Unit,
    onRemoveQueued: (String) -> Unit,
    onOpenArtifact: (SessionArtifact) -> Unit,
) {
    val messages = session?.messages.orEmpty()
    val queue = session?.queue.orEmpty()
    val listState = rememberLazyListState()
    val hasEarlier = session?.hasMoreMessages == true
    // The count matches the items the list emits. With earlier pages, 20 messages, streamed text,
    // running and one queued message it is 1 + 20 + 1 + 1 + 1 = 24, so the scroll goes to index
    // 23.
    val count = (if (hasEarlier) 1 else 0) + messages.size + (if (streamingText.isNotEmpty()) 1 else 0) +
        (if (running) 1 else 0) + queue.size
    // Follows the bottom as messages and streamed text arrive; loading earlier ones keeps the place.
    LaunchedEffect(messages.lastOrNull(), streamingText.length, running, queue.size) {
        // hasEarlier is not a key, and prepending earlier messages leaves the last one the same,
        // so loading a page does not scroll.
        if (count > 0) listState.scrollToItem(count - 1)
    }
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (hasEarlier) {
            item {
                TextButton(onClick = onLoadEarlier, enabled = !loadingEarlier, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(if (loadingEarlier) R.string.chat_loading_earlier else R.string.chat_load_earlier))
                }
            }
        }
        items(messages) { message -> MessageItem(message, onOpenArtifact) }
        if (streamingText.isNotEmpty()) {
            // Streamed text goes through the same artifact stripping as stored replies before it
            // is rendered.
            item { MarkdownText(SessionArtifact.strip(streamingText)) }
        }
        if (running) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircularProgressIndicator(Modifier.size(14.dp), color = IMakeColors.running, strokeWidth = 2.dp)
                    // The latest activity line is shown, or the working text when the activity is
                    // blank.
                    Text(
                        streamingActivity.ifBlank { stringResource(R.string.chat_working) },
                        color = IMakeColors.textSecondary, fontSize = 12.sp, maxLines = 2,
                    )
                }
            }
        }
        // Each queued message gets a row with a remove button that passes its id to
        // onRemoveQueued.
        items(queue) { queued ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(IMakeColors.cardFill)
                    .padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
                    Text(stringResource(R.string.chat_queued), color = IMakeColors.waiting, fontSize = 11.sp)
                    Text(queued.message, color = IMakeColors.textPrimary, fontSize = 14.sp, maxLines = 3)
                }
                IconButton(onClick = { onRemoveQueued(queued.id) }) {
                    Icon(Icons.Filled.Close, stringResource(R.string.action_remove), tint = IMakeColors.textTertiary)
                }
            }
        }
    }
}

/** A user message as a bubble with its attachments; an agent reply as Markdown with its result. */
@Composable
private fun MessageItem(message: ChatMessage, onOpenArtifact: (SessionArtifact) -> Unit) {
    if (message.isUser) {
        // Parsing is remembered per content, so recompositions do not parse again.
        val parsed = remember(message.content) { MessageParser.parse(message.content) }
        // Parsed attachments come first, with a size when one is known. Names found only in
        // message.attachments follow. For example, parsed a.png of "2 KB" plus stored [a.png,
        // b.txt] gives "a.png (2 KB)" and "b.txt".
        val files = parsed.attachments.map { a -> a.size?.let { "${a.name} ($it)" } ?: a.name } +
            message.attachments.filter { name -> parsed.attachments.none { it.name == name } }
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A message that holds only attachments shows no bubble, just its pills.
            if (parsed.text.isNotEmpty()) {
                Text(
                    parsed.text,
                    color = IMakeColors.textPrimary, fontSize = 15.sp,
                    modifier = Modifier
                        .widthIn(max = 300.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(IMakeColors.accent.copy(alpha = 0.25f))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                )
            }
            files.forEach { Chip(it, Icons.Filled.AttachFile, onRemove = null) }
        }
    } else {
        // The parse is remembered per content. A null result shows no result button.
        val artifact = remember(message.content) { SessionArtifact.parse(message.content) }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            MarkdownText(SessionArtifact.strip(message.content))
            artifact?.let {
                TextButton(onClick = { onOpenArtifact(it) }) {
                    Icon(Icons.AutoMirrored.Filled.OpenInNew, null, Modifier.size(16.dp))
                    // The button uses the artifact's name, or the open-result text when it has
                    // none.
                    Text(it.name ?: stringResource(R.string.chat_open_result), modifier = Modifier.padding(start = 6.dp))
                }
            }
        }
    }
}

/** A file's name in a small pill; with [onRemove], a close button takes it away. */
@Composable
private fun Chip(label: String, icon: androidx.compose.ui.graphics.vector.ImageVector, onRemove: (() -> Unit)?) {
    Row(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(IMakeColors.card)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(icon, null, Modifier.size(14.dp), IMakeColors.textSecondary)
        Text(label, color = IMakeColors.textPrimary, fontSize = 12.sp, maxLines = 1)
        // Message pills pass null, so only composer pills have a close icon.
        if (onRemove != null) {
            Icon(
                Icons.Filled.Close, stringResource(R.string.action_remove),
                Modifier.size(14.dp).clickable(onClick = onRemove), IMakeColors.textTertiary,
            )
        }
    }
}

/** The attach button and its menu; the screenshot item shows only for a computer. */
@Composable
private fun AttachMenu(
    screenshotFrom: ServerEntry?,
    onFile: () -> Unit,
    onPhoto: () -> Unit,
    onCamera: () -> Unit,
    onPastePhone: () -> Unit,
    onPasteComputer: () -> Unit,
    onScreenshot: (ServerEntry) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) {
            Icon(Icons.Filled.AttachFile, stringResource(R.string.chat_attach), tint = IMakeColors.textSecondary)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(text = { Text(stringResource(R.string.attach_file)) }, onClick = { open = false; onFile() })
            DropdownMenuItem(text = { Text(stringResource(R.string.attach_photo)) }, onClick = { open = false; onPhoto() })
            DropdownMenuItem(text = { Text(stringResource(R.string.attach_camera)) }, onClick = { open = false; onCamera() })
            DropdownMenuItem(text = { Text(stringResource(R.string.attach_paste_phone)) }, onClick = { open = false; onPastePhone() })
            DropdownMenuItem(text = { Text(stringResource(R.string.attach_paste_mac)) }, onClick = { open = false; onPasteComputer() })
            // The screenshot item is added only when a computer is given. The other five items
            // always show.
            if (screenshotFrom != null) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.attach_screenshot)) },
                    onClick = { open = false; onScreenshot(screenshotFrom) },
                )
            }
        }
    }
}
