/*
 * Shows the filled restore icon at 18 dp, tinted with the theme's done color.
 */
package com.ralvolor.agent.ui.browse

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ralvolor.agent.R
import com.ralvolor.agent.ui.theme.IMakeColors

@Composable internal fun RestoreIcon() {
    // The second argument is the content description that screen readers announce, taken from the
    // archive restore string.
    Icon(Icons.Filled.Restore, stringResource(R.string.archive_restore), modifier = Modifier.size(18.dp), tint = IMakeColors.done)
}
