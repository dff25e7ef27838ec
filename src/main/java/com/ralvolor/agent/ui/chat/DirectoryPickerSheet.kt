/*
 * Shows a bottom sheet for browsing folders on a server entry and returning one of them. The
 * requested path is the only input that drives loading. The up button and folder rows change it,
 * which restarts the fetch effect. The effect then updates listing, loading and error. The header,
 * folder list and confirm button all render from the latest listing, falling back to the requested
 * path. The result goes out through onPick, and closing goes through onDismiss.
 */
package com.ralvolor.agent.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvolor.agent.R
import com.ralvolor.agent.data.ClusterClient
import com.ralvolor.agent.data.DirectoryListing
import com.ralvolor.agent.data.ServerEntry
import com.ralvolor.agent.ui.PrimaryButton
import com.ralvolor.agent.ui.theme.IMakeColors
import kotlinx.coroutines.CancellationException

/**
 * Keeps all browsing state internal. The caller only learns the final path through onPick, or that
 * the sheet closed through onDismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DirectoryPickerSheet(
    entry: ServerEntry,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit
) {
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Sent unchanged to fetchDirectoryListing, and shown in the header until a listing with a
    // non-blank path arrives.
    var path by remember { mutableStateOf("~") }
    // Never cleared when the path changes or a fetch fails. During a reload or after an error, the
    // header and confirm button still use the previous listing.
    var listing by remember { mutableStateOf<DirectoryListing?>(null) }
    // Starts as true so the first frame shows the spinner instead of an empty list.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on path, so a new path cancels the running fetch and starts another. Setting the same
    // path again does not refetch.
    LaunchedEffect(path) {
        loading = true
        error = null
        // runCatching also catches CancellationException, which is why the failure branch rethrows
        // it.
        runCatching { ClusterClient.fetchDirectoryListing(entry, path) }
            .onSuccess { listing = it }
            .onFailure {
                // The fetch for a path left behind ends here, without touching the new fetch's state.
                if (it is CancellationException) throw it
                // If the exception has no message, error stays null and no error text is shown.
                error = it.message
            }
        // Skipped on cancellation because of the rethrow. The replacing effect has already set
        // loading back to true.
        loading = false
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = IMakeColors.background
    ) {
        Column(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 4.dp)
        ) {
            // Header: up arrow + current path
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Disabled until a listing exists, and whenever the listing reports no parent.
                IconButton(
                    onClick = { listing?.parent?.let { path = it } },
                    enabled = listing?.parent != null
                ) { Icon(Icons.Filled.ArrowUpward, null) }
                // For example, if the listing's path is null or blank, this shows the requested
                // path, such as "~".
                Text(
                    (listing?.path).orEmpty().ifBlank { path },
                    color = IMakeColors.textPrimary,
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    modifier = Modifier.weight(1f)
                )
            }
            // Appears above the list. The list below still shows the previous listing's folders.
            error?.let {
                Text(it, color = IMakeColors.failed, fontSize = 12.sp, modifier = Modifier.padding(vertical = 6.dp))
            }
            if (loading) {
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Center,
                    modifier = Modifier.fillMaxWidth().padding(24.dp)
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), color = IMakeColors.accent)
                }
            } else {
                // The height cap keeps long listings scrollable inside the Column and leaves the
                // confirm button below in view.
                LazyColumn(modifier = Modifier.heightIn(max = 380.dp)) {
                    // Files are filtered out. Child paths serve as item keys, so they must be
                    // unique within one listing.
                    items(listing?.entries.orEmpty().filter { it.isDirectory }, key = { it.path }) { child ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { path = child.path }
                                .padding(vertical = 10.dp, horizontal = 4.dp)
                        ) {
                            Icon(Icons.Filled.Folder, null, tint = IMakeColors.warn)
                            Text(
                                child.name,
                                color = IMakeColors.textPrimary,
                                fontSize = 14.sp,
                                modifier = Modifier
                                    .padding(start = 10.dp)
                                    .weight(1f)
                            )
                            Icon(Icons.Filled.ChevronRight, null, tint = IMakeColors.textTertiary)
                        }
                    }
                }
            }
            // Uses the same fallback as the header, so the picked path always matches the text
            // shown there.
            PrimaryButton(
                label = stringResource(R.string.chat_use_this_folder),
                onClick = { onPick((listing?.path).orEmpty().ifBlank { path }) },
                modifier = Modifier.padding(vertical = 12.dp)
            )
        }
    }
}
