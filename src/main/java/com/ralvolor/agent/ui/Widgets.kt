/*
 * Small, stateless Compose pieces styled from IMakeColors: a placeholder for empty lists, a filled
 * primary button with an outlined secondary companion, and a coloured status dot. Callers pass in
 * text, flags and click handlers and keep all state themselves. The buttons share the 14.dp
 * rounded shape so they look alike when placed together.
 */
package com.ralvolor.agent.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvolor.agent.ui.theme.IMakeColors

/** Centered icon, title and subtitle shown when a list has nothing to show. */
@Composable
fun EmptyState(icon: ImageVector, title: String, subtitle: String, modifier: Modifier = Modifier) {
    // spacedBy with CenterVertically puts 8.dp between the three children and also centres the
    // group in whatever height the caller's modifier gives; the 32.dp side padding keeps long
    // subtitles off the screen edges.
    Column(
        modifier.fillMaxWidth().padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
    ) {
        // The icon is decorative, so its contentDescription is null and the title and subtitle
        // carry the meaning for screen readers.
        Icon(icon, contentDescription = null, modifier = Modifier.size(40.dp), tint = IMakeColors.textTertiary)
        Text(
            title,
            color = IMakeColors.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        // The subtitle is smaller and in the secondary colour, so it reads as a note under the
        // title.
        Text(subtitle, color = IMakeColors.textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}

/**
 * Full-width filled button. While [loading] it shows a spinner in place of [label] and takes no
 * taps, so a running action can't be started twice.
 */
@Composable
fun PrimaryButton(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    onClick: () -> Unit,
) {
    // The button is disabled when the caller disables it or loading is true; for example enabled =
    // true with loading = true gives a disabled button on the 35% alpha accent background.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(50.dp),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = IMakeColors.accent,
            contentColor = Color.White,
            disabledContainerColor = IMakeColors.accent.copy(alpha = 0.35f),
            disabledContentColor = Color.White.copy(alpha = 0.6f),
        ),
    ) {
        // The spinner replaces the label in the same 50.dp-high button.
        if (loading) {
            // This explicit white is drawn as given, not the 60% alpha disabled content colour the
            // button applies while loading.
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Text(label, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Outlined, lower-emphasis companion of [PrimaryButton]. */
@Composable
fun SecondaryButton(text: String, onClick: () -> Unit) {
    // No fillMaxWidth, height, enabled or loading flag here, so the button takes its content's
    // width and is always tappable.
    OutlinedButton(
        onClick = onClick,
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, IMakeColors.cardStroke),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = IMakeColors.textPrimary),
    ) {
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

/** A small filled circle marking a status by its colour. */
@Composable
fun StatusDot(color: Color) {
    // Clipping to CircleShape before background makes the 8.dp square paint as a circle; with
    // background first the whole square would be filled.
    Box(Modifier.size(8.dp).clip(CircleShape).background(color))
}
