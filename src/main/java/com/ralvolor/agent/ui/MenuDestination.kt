/*
 * Lists the menu entries, each pairing title and subtitle string resources with an icon and a tint
 * color for display.
 */
package com.ralvolor.agent.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.ralvolor.agent.R
import com.ralvolor.agent.ui.theme.IMakeColors

/**
 * Titles are stored as string resource IDs rather than text, so the text is looked up from
 * resources wherever an entry is shown; isComingSoon defaults to false.
 */
enum class MenuDestination(
    val titleRes: Int,
    val subtitleRes: Int,
    val icon: ImageVector,
    val tint: Color,
    val isComingSoon: Boolean = false,
) {
    CHAT(
        titleRes = R.string.menu_chat,
        subtitleRes = R.string.menu_chat_subtitle,
        icon = Icons.AutoMirrored.Filled.Chat,
        tint = IMakeColors.chatTint,
    ),
    GAME_FACTORY(
        titleRes = R.string.menu_game_factory,
        subtitleRes = R.string.menu_game_factory_subtitle,
        icon = Icons.Filled.SportsEsports,
        tint = IMakeColors.accent,
    ),
    /**
     * FACE_SCAN is the only entry that sets isComingSoon to true.
     */
    FACE_SCAN(
        titleRes = R.string.menu_face_scan,
        subtitleRes = R.string.menu_face_scan_subtitle,
        icon = Icons.Filled.Face,
        tint = IMakeColors.faceTint,
        isComingSoon = true,
    ),
}
