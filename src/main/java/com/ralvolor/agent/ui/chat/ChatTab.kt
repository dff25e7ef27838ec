/*
 * Defines the four chat tabs, each pairing a title string resource with a Material icon.
 */
package com.ralvolor.agent.ui.chat

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector
import com.ralvolor.agent.R

/**
 * The StringRes annotation lets lint flag any titleRes that is not a string resource ID.
 */
internal enum class ChatTab(@StringRes val titleRes: Int, val icon: ImageVector) {
    /**
     * The auto-mirrored list icon flips in right-to-left layouts.
     */
    SESSIONS(R.string.tab_sessions, Icons.AutoMirrored.Filled.List),
    SUMMARY(R.string.tab_summary, Icons.Filled.Checklist),
    MACHINES(R.string.tab_machines, Icons.Filled.Computer),
    SETTINGS(R.string.tab_settings, Icons.Filled.Settings),
}
