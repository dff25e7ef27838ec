package com.ralvolor.agent.ui.voice

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.ralvolor.agent.ui.theme.IMakeColors

/** A borderless header icon button drawn in the primary text colour. */
@Composable
fun InkIconButton(icon: ImageVector, contentDescription: String? = null, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(icon, contentDescription = contentDescription, tint = IMakeColors.textPrimary)
    }
}
