/*
 * Loads the federated digests from ClusterClient when the sheet first appears and again on each
 * retry, then shows them in a modal bottom sheet. The load writes the digests, loading and error
 * state, and the sheet body reads that state to show a spinner, an error message with a retry
 * button, or a scrolling list. The list has one InstanceCard for each instance, sorted by id,
 * followed by one UnreachableCard for each entry in the errors map. InstanceCard shows an
 * instance's markdown text when it has any, and otherwise a capped list of session rows.
 */
package com.ralvolor.agent.ui.assistant

import androidx.compose.foundation.background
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvolor.agent.R
import com.ralvolor.agent.data.ClusterClient
import com.ralvolor.agent.data.FederatedDigestInstance
import com.ralvolor.agent.data.FederatedDigests
import com.ralvolor.agent.ui.PrimaryButton
import com.ralvolor.agent.ui.StatusDot
import com.ralvolor.agent.ui.chat.MarkdownText
import com.ralvolor.agent.ui.theme.IMakeColors

/**
 * Caps the session rows drawn on a card that has no text. For example, 11 rows show the first 8
 * followed by a line reporting 3 more.
 */
private const val MAX_SESSION_ROWS = 8

/**
 * Bottom sheet that loads the federated digests of all cluster instances and
 * shows one card per reporting instance and one per unreachable instance.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DigestsOverviewSheet(onDismiss: () -> Unit) {
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var digests by remember { mutableStateOf<FederatedDigests?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only the retry button changes this value. It is the LaunchedEffect key, so each increment
    // starts a fresh load.
    var attempt by remember { mutableStateOf(0) }

    // Runs on first composition and again whenever attempt changes. Loading is set and error is
    // cleared before the fetch, so the spinner replaces the old error message during a retry. A
    // failed load leaves digests as it was.
    LaunchedEffect(attempt) {
        loading = true
        error = null
        val result = runCatching { ClusterClient.fetchFederatedDigests() }
        result.onSuccess { digests = it }
        // A failure without a message still shows an error and the retry button.
        result.onFailure { error = it.message ?: "Couldn't load the digests." }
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
                .padding(horizontal = 16.dp)
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                stringResource(R.string.digests_title),
                color = IMakeColors.textPrimary,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
            )
            // Prefers the server's instanceCount and falls back to the size of the instances map.
            // For example, a null instanceCount with 3 instances gives 3. The value is null only
            // while no digests have loaded, which hides the summary line.
            val reporting = digests?.instanceCount ?: digests?.instances?.size
            // Sums only each instance's count and treats a missing count as 0, without the
            // stats.total fallback that InstanceCard uses. For example, counts of 4, null and 2
            // give 6.
            val totalSessions = digests?.instances?.values?.sumOf { it.count ?: 0 } ?: 0
            if (reporting != null) {
                Text(
                    stringResource(R.string.digests_summary, reporting, totalSessions),
                    color = IMakeColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
            // Copying the delegated state property into a local val lets the error branch use it
            // as a non-null String.
            val currentError = error
            // Branch order matters: loading is checked before error, and the list is shown only
            // when neither applies.
            when {
                loading -> Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(28.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) { CircularProgressIndicator(modifier = Modifier.size(22.dp), color = IMakeColors.accent) }
                currentError != null -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(currentError, color = IMakeColors.failed, fontSize = 13.sp)
                    PrimaryButton(stringResource(R.string.action_retry)) { attempt++ }
                }
                else -> {
                    // Sorting by id gives a stable card order, and the ids also serve as
                    // LazyColumn item keys.
                    val instances = digests?.instances.orEmpty().toSortedMap()
                    val errors = digests?.errors.orEmpty()
                    LazyColumn(
                        modifier = Modifier.heightIn(max = 520.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        instances.forEach { (id, instance) ->
                            item(key = id) { InstanceCard(id, instance) }
                        }
                        // Unreachable items use an "error-" prefix on their keys. Without it, an
                        // id present in both maps would give LazyColumn duplicate keys, which it
                        // rejects.
                        errors.forEach { (id, message) ->
                            item(key = "error-$id") { UnreachableCard(id, message) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun InstanceCard(id: String, instance: FederatedDigestInstance) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(IMakeColors.card)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // The card title falls back from the display name, to the instance field, to the map key.
        val title = instance.name ?: instance.instance ?: id
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            // The dot is highlighted only when stats report at least one running session. Missing
            // stats or a missing running value count as 0 and give the tertiary colour.
            StatusDot(if ((instance.stats?.running ?: 0) > 0) IMakeColors.done else IMakeColors.textTertiary)
            Text(
                title,
                color = IMakeColors.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // The badge prefers the instance's own count and falls back to stats.total. It is
            // hidden when both are null.
            val count = instance.count ?: instance.stats?.total
            if (count != null) {
                Text(
                    stringResource(R.string.digests_session_count, count),
                    color = IMakeColors.textSecondary,
                    fontSize = 11.sp,
                )
            }
        }
        // Running and unread appear only when they are above zero. Done appears whenever it is
        // present, even when it is 0.
        instance.stats?.let { stats ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                stats.running?.takeIf { it > 0 }?.let {
                    Text(
                        stringResource(R.string.digests_running, it),
                        color = IMakeColors.done,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                stats.done?.let {
                    Text(stringResource(R.string.digests_done, it), color = IMakeColors.textSecondary, fontSize = 11.sp)
                }
                stats.unread?.takeIf { it > 0 }?.let {
                    Text(
                        stringResource(R.string.digests_unread, it),
                        color = IMakeColors.running,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        // Blank text counts as no text, so the card falls back to session rows. Text longer than
        // 2,000 characters is cut to that length before markdown rendering.
        val text = instance.text?.takeIf { it.isNotBlank() }
        if (text != null) {
            MarkdownText(text.take(2_000))
        } else {
            instance.sessionRows.orEmpty().take(MAX_SESSION_ROWS).forEach { session ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The session number is shown with a leading "#" in monospace, and only when
                    // it is present.
                    session.number?.let {
                        Text("#$it", color = IMakeColors.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                    }
                    Text(
                        session.title ?: stringResource(R.string.digests_untitled),
                        color = IMakeColors.textPrimary,
                        fontSize = 13.sp,
                        maxLines = 1,
                        modifier = Modifier.weight(1f),
                    )
                    // The status must exactly match the lowercase "running" to get the highlighted
                    // dot. The label below capitalises only the first character, so "running"
                    // becomes "Running".
                    if (session.status == "running") {
                        StatusDot(IMakeColors.done)
                    }
                    session.status?.let { status ->
                        Text(status.replaceFirstChar { it.uppercase() }, color = IMakeColors.textSecondary, fontSize = 10.sp)
                    }
                }
            }
            // Uses the full list size, not the capped one, so the remainder equals the rows that
            // were not drawn.
            val rows = instance.sessionRows.orEmpty()
            if (rows.size > MAX_SESSION_ROWS) {
                Text(stringResource(R.string.digests_more, rows.size - MAX_SESSION_ROWS), color = IMakeColors.textTertiary, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Each error entry shows its instance id and the error message on a 10 percent alpha tint of the
 * failed colour.
 */
@Composable
private fun UnreachableCard(id: String, message: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(IMakeColors.failed.copy(alpha = 0.1f))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(id, color = IMakeColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(message, color = IMakeColors.failed, fontSize = 11.sp)
    }
}
