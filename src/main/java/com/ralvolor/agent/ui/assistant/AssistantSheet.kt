/*
 * Shows a conversation with the assistant in a modal bottom sheet, with a button that opens the
 * digests overview and a consent sheet for AI data sharing. On first composition it checks the
 * stored consent: without it the consent sheet opens, otherwise a greeting is fetched as the first
 * turn. Turns live in one snapshot list that the lazy list renders and that assistantSheetSend
 * appends to. A shared busy flag stops a second request while one is running. The text field, busy
 * flag and consent flag are held as MutableState objects so they can be passed outside the
 * composable.
 */
package com.ralvolor.agent.ui.assistant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvolor.agent.R
import com.ralvolor.agent.data.ClusterClient
import com.ralvolor.agent.data.ConsentStore
import com.ralvolor.agent.ui.chat.MarkdownText
import com.ralvolor.agent.ui.chat.SheetTextField
import com.ralvolor.agent.ui.consent.AiDataSharingConsentSheet
import com.ralvolor.agent.ui.theme.IMakeColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AssistantSheet(onDismiss: () -> Unit) {
    // This scope belongs to the composition, so coroutines launched from it, such as a pending
    // chat request, are cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()
    // Skipping the partially expanded state makes the sheet open fully expanded, with no
    // half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val listState = rememberLazyListState()
    val turns = remember { mutableStateListOf<AssistantTurn>() }
    // Each state holder is kept as an object as well as a delegate so the same value can be passed
    // to the send action and button content, which then read and write exactly what the sheet
    // shows.
    val inputState = remember { mutableStateOf("") }
    var input by inputState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val showConsentState = remember { mutableStateOf(false) }
    var showConsent by showConsentState
    var showDigests by remember { mutableStateOf(false) }

    // The key is Unit, so this runs once each time the sheet enters composition and does not rerun
    // when consent changes.
    LaunchedEffect(Unit) {
        if (!ConsentStore.hasConsent.value) {
            showConsent = true
            return@LaunchedEffect
        }
        busy = true
        // A failed greeting is dropped silently, which leaves the list empty, and busy is still
        // reset afterwards.
        runCatching { ClusterClient.assistantGreet() }
            .onSuccess { turns.add(AssistantTurn(isUser = false, content = it.greeting, source = it.source)) }
        busy = false
    }

    // Keyed on the turn count, so every appended turn scrolls the list to it; with three turns it
    // scrolls to index 2.
    LaunchedEffect(turns.size) {
        if (turns.isNotEmpty()) listState.animateScrollToItem(turns.lastIndex)
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = IMakeColors.background,
    ) {
        // Applying navigation bar padding and then IME padding keeps the input row above both the
        // system bar and the keyboard.
        Column(
            modifier = Modifier
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.assistant_title),
                        color = IMakeColors.textPrimary,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = stringResource(R.string.assistant_subtitle),
                        color = IMakeColors.textSecondary,
                        fontSize = 11.sp,
                    )
                }
                // Overview of available saved digests, launched from inside
                // the conversation.
                IconButton(onClick = { showDigests = true }) {
                    Icon(Icons.Outlined.CalendarToday, contentDescription = stringResource(R.string.assistant_digests), tint = IMakeColors.primary)
                }
            }

            // The list stays between 200 and 440 dp tall however many turns there are, so the
            // input row stays on screen.
            LazyColumn(
                modifier = Modifier.heightIn(min = 200.dp, max = 440.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // toList passes the lazy list a new list built from the current turns.
                items(turns.toList()) { AssistantTurnItem(it) }
            }

            Row(
                modifier = Modifier.padding(bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    SheetTextField(
                        value = input,
                        onValueChange = { input = it },
                        placeholder = stringResource(R.string.assistant_placeholder),
                    )
                }
                // The button is enabled only with non-blank input and no request running;
                // assistantSheetSend checks the same conditions itself.
                IconButton(
                    onClick = AssistantSheetSendAction(turns, scope, inputState, busyState, showConsentState),
                    enabled = input.isNotBlank() && !busy,
                ) { AssistantSheetSendContent(busyState, inputState).Content() }
            }
        }
    }

    if (showDigests) {
        DigestsOverviewSheet(onDismiss = { showDigests = false })
    }

    // Cancelling consent also dismisses the whole assistant sheet, while allowing only stores the
    // grant and closes the consent sheet.
    if (showConsent) {
        AiDataSharingConsentSheet(
            onAllow = { ConsentStore.grant(); showConsent = false },
            onCancel = { showConsent = false; onDismiss() },
        )
    }
}

/** The sheet's send: asks the assistant the typed question with the earlier turns as history. */
internal fun assistantSheetSend(
    turns: SnapshotStateList<AssistantTurn>,
    scope: CoroutineScope,
    input: MutableState<String>,
    busy: MutableState<Boolean>,
    showConsent: MutableState<Boolean>,
) {
    // Surrounding whitespace is removed, and input that is blank after trimming sends nothing.
    val question = input.value.trim()
    if (question.isEmpty() || busy.value) return
    // Consent is checked again at send time; without it the typed text stays in the field and the
    // consent sheet opens instead.
    if (!ConsentStore.hasConsent.value) {
        showConsent.value = true
        return
    }
    // The field is cleared and the question is appended before the request starts, so it shows at
    // once.
    input.value = ""
    turns.add(AssistantTurn(isUser = true, content = question))
    busy.value = true
    scope.launch {
        // dropLast(1) leaves out the question just added, since it goes separately; turns
        // [assistant greeting, user "hi"] give the history [("assistant", greeting)] and the
        // question "hi".
        val history = turns.dropLast(1).map { (if (it.isUser) "user" else "assistant") to it.content }
        runCatching { ClusterClient.assistantChat(question, history) }
            .onSuccess { turns.add(AssistantTurn(isUser = false, content = it.answer, source = it.source)) }
            .onFailure { turns.add(AssistantTurn(isUser = false, content = it.message ?: "")) }
        // Busy is reset after success and after failure alike, which lets the next send through.
        busy.value = false
    }
}

/**
 * One turn as a bubble: the user's on the right in plain text, the assistant's on the left as
 * Markdown with its source, when it has one, beneath.
 */
@Composable
internal fun AssistantTurnItem(turn: AssistantTurn) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = if (turn.isUser) Arrangement.End else Arrangement.Start) {
        // Each bubble is at most 85% of the row width, shrinks to fit its content and lies against
        // the sender's side.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.85f)
                .wrapContentWidth(if (turn.isUser) Alignment.End else Alignment.Start)
                .clip(RoundedCornerShape(14.dp))
                .background(if (turn.isUser) IMakeColors.accent.copy(alpha = 0.22f) else IMakeColors.card)
                .padding(horizontal = 12.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (turn.isUser) {
                Text(turn.content, color = IMakeColors.textPrimary, fontSize = 14.sp)
            } else {
                MarkdownText(turn.content)
                // The source line appears only when the source is present and not blank.
                turn.source?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = IMakeColors.textTertiary, fontSize = 10.sp)
                }
            }
        }
    }
}
