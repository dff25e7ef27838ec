/*
 * Shows a digest of agent sessions that changed since the user last marked them seen, grouped by
 * SessionDigest.Kind into a headline, per-kind counters and per-kind lists. Sessions from
 * SessionStore.allSessions and the saved last-checked time under Key feed one SessionDigest, and
 * the headline, counters, sections, empty state and assistant context all read from it. The
 * mark-seen button stores the current time, which rebuilds the digest with the new cutoff.
 * Questions typed in the ask bar go to ClusterClient.assistantChat with the digest as context, but
 * only after data-sharing consent. Tapping a session opens ConversationSheet, and the call button
 * or a pending deep link opens VoiceCallScreen.
 */
package com.ralvolor.agent.ui.digest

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvolor.agent.R
import com.ralvolor.agent.core.Dates
import com.ralvolor.agent.core.Prefs
import com.ralvolor.agent.data.AgentSession
import com.ralvolor.agent.data.ClusterClient
import com.ralvolor.agent.data.ConsentStore
import com.ralvolor.agent.data.DeepLinkRouter
import com.ralvolor.agent.data.SessionDigest
import com.ralvolor.agent.data.SessionStore
import com.ralvolor.agent.data.TaggedSession
import com.ralvolor.agent.ui.chat.ScreenHeader
import com.ralvolor.agent.ui.chat.ConversationSheet
import com.ralvolor.agent.ui.consent.AiDataSharingConsentSheet
import com.ralvolor.agent.ui.theme.IMakeColors
import com.ralvolor.agent.ui.voice.VoiceCallScreen

import kotlinx.coroutines.launch

@Composable
fun SummaryScreen() {
    val scope = rememberCoroutineScope()
    val tagged by SessionStore.allSessions.collectAsState()
    // Read from Prefs once, when the screen first composes; a value of 0 means no cutoff, so the
    // digest covers all sessions and the subtitle shows the all-time text.
    var lastChecked by remember { mutableLongStateOf(Prefs.long(Key)) }
    var askText by remember { mutableStateOf("") }
    var answer by remember { mutableStateOf<String?>(null) }
    var isAsking by remember { mutableStateOf(false) }
    var showConsent by remember { mutableStateOf(false) }
    var showCall by remember { mutableStateOf(false) }
    val pendingCall by DeepLinkRouter.pendingVoiceCall.collectAsState()

    // Keyed on pendingCall, so it reruns each time the flag changes. showCall is set before the
    // flag is consumed, so from then on the call sheet stays open under this screen's own state.
    // When the flag is false the effect does nothing.
    LaunchedEffect(pendingCall) {
        if (pendingCall) {
            showCall = true
            DeepLinkRouter.consumeVoiceCall()
        }
    }

    // Holds the tapped row's full TaggedSession for ConversationSheet; null means no sheet is
    // shown.
    var openTarget by remember { mutableStateOf<TaggedSession?>(null) }

    // Keyed on tagged, so the sessions are unwrapped only when the store emits a new list. The
    // digest is keyed on both the list and lastChecked, so marking seen rebuilds it without
    // waiting for new sessions.
    val all = remember(tagged) { tagged.map { it.session } }
    val digest = remember(all, lastChecked) {
        // takeIf turns a cutoff of 0 (or below) into null, so a user who has never marked seen
        // gets an unfiltered digest.
        SessionDigest(all, lastChecked.takeIf { it > 0 })
    }
    val headline = headlineText(digest)

    // Keyed on Unit, so the refresh runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { SessionStore.refreshAll() }

    // Sends the question with the digest as context; asks for data-sharing consent first.
    fun ask() {
        // A question that is empty after trimming is ignored. The isAsking guard stops a second
        // send while a request is still in flight.
        val text = askText.trim()
        if (text.isEmpty() || isAsking) return
        // askText is kept here, not cleared, so the consent sheet's accept path can call ask()
        // again and send the same question.
        if (!ConsentStore.hasConsent.value) {
            showConsent = true
            return
        }
        // The input is cleared as soon as the request starts; the old answer stays visible until
        // the new result replaces it.
        askText = ""
        isAsking = true
        scope.launch {
            // The payload is the digest context built with the current headline, then a blank
            // line, then the question. The history list is empty, so each question stands alone.
            val payload = digest.context(headline) + "\n\nUser question: $text"
            // runCatching turns any thrown error into the failure branch. On failure the error
            // message becomes the answer, and if that message is null the answer box disappears.
            runCatching { ClusterClient.assistantChat(payload, emptyList()) }
                .onSuccess { answer = it.answer }
                .onFailure { answer = it.message }
            // Runs after either branch, so the send button and spinner return to normal on both
            // success and failure.
            isAsking = false
        }
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        ScreenHeader(stringResource(R.string.summary_title)) {
            IconButton(onClick = { showCall = true }) { Icon(Icons.Filled.Call, stringResource(R.string.summary_call)) }
            // Writes the same timestamp to state and to Prefs: the state rebuilds the digest now,
            // and Prefs keeps the cutoff for the next launch. The button is disabled while the
            // digest is empty.
            IconButton(
                onClick = {
                    lastChecked = System.currentTimeMillis()
                    Prefs.put(Key, lastChecked)
                },
                enabled = !digest.isEmpty,
            ) { Icon(Icons.Filled.DoneAll, stringResource(R.string.summary_mark_seen)) }
        }

        // weight(1f) gives the scrolling body whatever height is left after the header, the answer
        // box and the ask bar.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(IMakeColors.card)
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Text(headline, color = IMakeColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                // Shows the cutoff as relative time when one is set; otherwise shows the all-time
                // label, matching the null cutoff passed to the digest.
                Text(
                    if (lastChecked > 0) stringResource(R.string.summary_since, Dates.ago(lastChecked))
                    else stringResource(R.string.summary_all_time),
                    color = IMakeColors.textSecondary,
                    fontSize = 11.sp,
                )
            }

            // One counter per Kind entry with equal weights, so the row always splits evenly
            // across all kinds.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                SessionDigest.Kind.entries.forEach { kind ->
                    Counter(kind, digest.count(kind), Modifier.weight(1f))
                }
            }

            // The tapped AgentSession is matched back to its TaggedSession by id. If it has left
            // the store since the last emission, firstOrNull yields null and nothing opens.
            SessionDigest.Kind.entries.forEach { kind ->
                DigestSection(kind, digest.sessions(kind)) { session ->
                    openTarget = tagged.firstOrNull { it.session.id == session.id }
                }
            }

            // Shown below the sections, which render nothing for empty kinds, so an empty digest
            // shows only this message.
            if (digest.isEmpty) {
                Column(
                    Modifier.fillMaxWidth().padding(top = 48.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(Icons.Filled.CheckCircle, null, Modifier.size(42.dp), IMakeColors.textTertiary)
                    Text(stringResource(R.string.summary_empty_title), color = IMakeColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Text(stringResource(R.string.summary_empty_subtitle), color = IMakeColors.textSecondary, fontSize = 13.sp)
                }
            }
        }

        // Shown only when an answer exists. Its height is capped at 190dp, and the LazyColumn lets
        // a longer answer scroll instead of pushing the ask bar off screen.
        answer?.let { a ->
            Box(
                Modifier.fillMaxWidth().heightIn(max = 190.dp).padding(horizontal = 16.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                LazyColumn(contentPadding = PaddingValues(vertical = 6.dp)) {
                    item {
                        Text(a, color = IMakeColors.textPrimary, fontSize = 13.sp)
                    }
                }
            }
        }
        // The local ask function is passed as the send action, so the bar's button goes through
        // the same consent and in-flight guards.
        AskBar(askText, { askText = it }, isAsking, ::ask)
    }

    // Dismissing the sheet clears openTarget, which removes it from composition.
    openTarget?.let { ConversationSheet(it) { openTarget = null } }

    if (showConsent) {
        // On accept, the sheet is hidden, consent is granted, and then the pending question is
        // retried. Granting before ask() lets its consent check pass this time. On decline, only
        // the sheet is hidden and the typed text stays.
        AiDataSharingConsentSheet(
            {
                showConsent = false
                ConsentStore.grant()
                ask()
            },
            { showConsent = false },
        )
    }

    if (showCall) {
        VoiceCallScreen { showCall = false }
    }
}

/**
 * Stateless input row: the caller owns the text and the in-flight flag and receives every edit
 * through onTextChange.
 */
@Composable
private fun AskBar(text: String, onTextChange: (String) -> Unit, isAsking: Boolean, onSend: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(IMakeColors.card)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The field grows from 42dp to at most 120dp with multi-line input. The decoration box
        // draws the placeholder under the inner field only while the text is empty.
        BasicTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 42.dp, max = 120.dp)
                .clip(RoundedCornerShape(21.dp))
                .background(Color.White.copy(alpha = 0.06f))
                .padding(horizontal = 14.dp, vertical = 11.dp),
            textStyle = TextStyle(color = IMakeColors.textPrimary, fontSize = 15.sp),
            cursorBrush = SolidColor(IMakeColors.accent),
            decorationBox = { inner ->
                if (text.isEmpty()) Text(stringResource(R.string.summary_ask_placeholder), color = IMakeColors.textTertiary, fontSize = 15.sp)
                inner()
            },
        )
        // Enabled only for non-blank text with no request in flight, the same conditions ask()
        // checks. While asking, a spinner replaces the send icon.
        IconButton(onClick = onSend, enabled = text.isNotBlank() && !isAsking) {
            if (isAsking) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = IMakeColors.accent)
            else Icon(Icons.AutoMirrored.Filled.Send, stringResource(R.string.summary_ask), tint = if (text.isBlank()) IMakeColors.textTertiary else IMakeColors.accent)
        }
    }
}

/**
 * A tile with the kind's icon, its count and its short label; a zero count is drawn at half
 * opacity with secondary text colour.
 */
@Composable
private fun Counter(kind: SessionDigest.Kind, count: Int, modifier: Modifier = Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(IMakeColors.card)
            .padding(vertical = 10.dp)
            .alpha(if (count > 0) 1f else 0.5f),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Icon(kind.icon, null, Modifier.size(17.dp), kind.color)
        Text(
            count.toString(),
            color = if (count > 0) IMakeColors.textPrimary else IMakeColors.textSecondary,
            fontSize = 20.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = FontFamily.Monospace,
        )
        Text(stringResource(kind.shortLabelRes), color = IMakeColors.textSecondary, fontSize = 9.sp)
    }
}

/**
 * Returns early for an empty list, so kinds with no sessions take no space and add no spacing to
 * the parent column.
 */
@Composable
private fun DigestSection(kind: SessionDigest.Kind, sessions: List<AgentSession>, onOpen: (AgentSession) -> Unit) {
    if (sessions.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(kind.icon, null, Modifier.size(15.dp), kind.color)
            Text(stringResource(kind.sectionTitleRes), color = kind.color, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // The header repeats the list size, which matches the counter tile because both come
            // from the digest for the same kind.
            Text("· ${sessions.size}", color = kind.color, fontSize = 14.sp)
        }
        sessions.forEach { session ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(IMakeColors.card.copy(alpha = 0.7f))
                    .clickable { onOpen(session) }
                    .padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(kind.icon, null, Modifier.size(14.dp), kind.color)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // A session with number 12 shows as "#12 " followed by its display title; a
                    // null number leaves just the title.
                    Text(
                        (session.number?.let { "#$it " } ?: "") + session.displayTitle,
                        color = IMakeColors.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                    )
                    // The digest supplies a per-kind one-line description, capped at two lines
                    // here.
                    Text(SessionDigest.blurb(session, kind), color = IMakeColors.textSecondary, fontSize = 11.sp, maxLines = 2)
                }
                Text(Dates.ago(session.updatedAtMillis), color = IMakeColors.textTertiary, fontSize = 10.sp)
            }
        }
    }
}

/**
 * Each of these four mappings is an exhaustive when over Kind, so adding a kind fails to compile
 * until every mapping covers it.
 */
private val SessionDigest.Kind.icon: ImageVector
    get() = when (this) {
        SessionDigest.Kind.DONE -> Icons.Filled.Done
        SessionDigest.Kind.FAILED -> Icons.Filled.Warning
        SessionDigest.Kind.NEEDS_ANSWER -> Icons.AutoMirrored.Filled.HelpOutline
        SessionDigest.Kind.RUNNING -> Icons.Filled.Circle
    }

private val SessionDigest.Kind.color: Color
    get() = when (this) {
        SessionDigest.Kind.DONE -> IMakeColors.done
        SessionDigest.Kind.FAILED -> IMakeColors.failed
        SessionDigest.Kind.NEEDS_ANSWER -> IMakeColors.waiting
        SessionDigest.Kind.RUNNING -> IMakeColors.running
    }

private val SessionDigest.Kind.shortLabelRes: Int
    get() = when (this) {
        SessionDigest.Kind.DONE -> R.string.digest_short_done
        SessionDigest.Kind.FAILED -> R.string.digest_short_failed
        SessionDigest.Kind.NEEDS_ANSWER -> R.string.digest_short_waiting
        SessionDigest.Kind.RUNNING -> R.string.digest_short_running
    }

private val SessionDigest.Kind.sectionTitleRes: Int
    get() = when (this) {
        SessionDigest.Kind.DONE -> R.string.digest_section_done
        SessionDigest.Kind.FAILED -> R.string.digest_section_failed
        SessionDigest.Kind.NEEDS_ANSWER -> R.string.digest_section_waiting
        SessionDigest.Kind.RUNNING -> R.string.digest_section_running
    }

/**
 * An empty digest returns the nothing-new string. Otherwise one plural clause is added per
 * non-empty group in a fixed order: finished, failed, waiting, running. Each size is passed both
 * as the plural quantity and as the format argument. For example, 2 done and 1 failed give two
 * clauses joined with ", " inside the headline string.
 */
@Composable
private fun headlineText(digest: SessionDigest): String {
    if (digest.isEmpty) return stringResource(R.string.summary_nothing_new)
    val clauses = buildList {
        if (digest.done.isNotEmpty()) add(
            pluralStringResource(R.plurals.summary_clause_finished, digest.done.size, digest.done.size)
        )
        if (digest.failed.isNotEmpty()) add(
            pluralStringResource(R.plurals.summary_clause_failed, digest.failed.size, digest.failed.size)
        )
        if (digest.needsAnswer.isNotEmpty()) add(
            pluralStringResource(R.plurals.summary_clause_waiting, digest.needsAnswer.size, digest.needsAnswer.size)
        )
        if (digest.running.isNotEmpty()) add(
            pluralStringResource(R.plurals.summary_clause_running, digest.running.size, digest.running.size)
        )
    }
    return stringResource(R.string.summary_headline, clauses.joinToString(", "))
}

/**
 * Prefs key for the last-checked timestamp in milliseconds, read when the screen starts and
 * written by the mark-seen button.
 */
private const val Key = "digest_last_checked"
