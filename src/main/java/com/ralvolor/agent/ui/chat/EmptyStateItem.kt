/*
 * Lazy-list item that switches between a loading skeleton and a fixed-height empty-state panel,
 * driven by one observed loading flag.
 */
package com.ralvolor.agent.ui.chat

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ralvolor.agent.R
import com.ralvolor.agent.ui.EmptyState

/** A loading skeleton while loading, otherwise the empty state. */
@Composable
internal fun LazyItemScope.EmptyStateItem(isLoading: State<Boolean>) {
    // Reading the State by delegation inside this composable makes a flag change recompose this
    // item and swap the branch.
    val loading by isLoading
    if (loading) {
        SessionListSkeleton()
    } else {
        // Title and subtitle come from string resources, so they follow the device locale.
        EmptyState(
            Icons.AutoMirrored.Filled.Chat,
            stringResource(R.string.home_empty_title),
            stringResource(R.string.home_empty_subtitle),
            Modifier.height(320.dp),
        )
    }
}
