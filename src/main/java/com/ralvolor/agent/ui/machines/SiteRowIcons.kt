/*
 * Defines two composable icon lambdas for a site row's actions, each drawing a 17 dp Material icon
 * with a localized content description and a theme tint.
 */
package com.ralvolor.agent.ui.machines

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ralvolor.agent.R
import com.ralvolor.agent.ui.theme.IMakeColors

/**
 * Auto-mirrored, so the arrow flips in right-to-left layouts; as a typed value it can be passed
 * directly wherever a composable slot is expected.
 */
internal val openSiteIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.OpenInNew,
        contentDescription = stringResource(R.string.chat_open_result),
        modifier = Modifier.size(17.dp),
        tint = IMakeColors.accent
    )

}

/**
 * Uses the failed tint instead of accent and the same 17 dp size as the open icon.
 */
internal val deleteSiteIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Delete,
        contentDescription = stringResource(R.string.action_delete),
        modifier = Modifier.size(17.dp),
        tint = IMakeColors.failed
    )

}
