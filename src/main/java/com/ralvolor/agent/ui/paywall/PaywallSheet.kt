/*
 * Renders a modal bottom sheet that explains why a limit was hit, shows how much of the weekly
 * allowance is used, lists upgrade benefits and links out to a pricing page. PaywallSheet reads
 * entitlement data from the shared EntitlementManager object, so the meter and counter follow its
 * updates while the sheet is open. The caller supplies the reason text and owns visibility: the
 * system dismiss gestures and the "not now" link both call the same onDismiss. PaywallBullet draws
 * each benefit row.
 */
package com.ralvolor.agent.ui.paywall

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AllInclusive
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvolor.agent.R
import com.ralvolor.agent.data.EntitlementManager
import com.ralvolor.agent.ui.PrimaryButton
import com.ralvolor.agent.ui.theme.IMakeColors

/**
 * Bottom-sheet paywall. Shows the reason, a live usage meter, and an upgrade CTA that
 * opens the pricing page.
 */
@Composable
fun PaywallSheet(reason: String, onDismiss: () -> Unit) {
    // Skipping the partially expanded state makes the sheet open straight to full height instead
    // of stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Read here during composition because a CompositionLocal's current value cannot be read
    // inside the plain click lambda further down.
    val uriHandler = LocalUriHandler.current
    // Collecting the StateFlow recomposes this function whenever EntitlementManager emits a new
    // state, which keeps the usage counter text current.
    val entitlement by EntitlementManager.state.collectAsState()

    // Swipe-down, scrim tap and system back all route to onDismiss; whether the sheet actually
    // goes away is left to the caller.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = IMakeColors.background) {
        // Scroll is applied before padding, so the padding sits inside the scrolled content and
        // tall content on small screens can still be reached.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp).padding(bottom = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Box(
                modifier = Modifier.size(68.dp).clip(CircleShape).background(IMakeColors.accent.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                // A null description marks the badge as decorative, so accessibility services skip
                // it.
                Icon(Icons.Filled.WorkspacePremium, contentDescription = null, modifier = Modifier.size(32.dp), tint = IMakeColors.accent)
            }
            Text(stringResource(R.string.paywall_title), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // The caller's reason is shown as given and centered, since it may wrap over several
            // lines.
            Text(reason, color = IMakeColors.textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center)
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                // The lambda form of progress is read at draw time, so a changed fraction redraws
                // the bar without recomposing; note the bar reads usageFraction directly while the
                // text below reads the collected state.
                LinearProgressIndicator(
                    progress = { EntitlementManager.usageFraction },
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                    color = IMakeColors.accent,
                    trackColor = Color.White.copy(alpha = 0.12f),
                )
                // The first format argument is the used count and the second the limit, so the
                // string resource must expect them in that order.
                Text(
                    stringResource(R.string.paywall_usage, entitlement.weekUsed, entitlement.weekLimit),
                    color = IMakeColors.textTertiary,
                    fontSize = 12.sp,
                )
            }
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                PaywallBullet(stringResource(R.string.paywall_bullet_unlimited), Icons.Filled.AllInclusive)
                PaywallBullet(stringResource(R.string.paywall_bullet_priority), Icons.Filled.Bolt)
                PaywallBullet(stringResource(R.string.paywall_bullet_models), Icons.Filled.Check)
            }
            // The click only hands the link to the platform URI handler; it does not call
            // onDismiss, so the sheet stays open.
            PrimaryButton(
                label = stringResource(R.string.paywall_upgrade),
                onClick = { uriHandler.openUri("https://app.example/pricing") },
            )
            // Outer vertical padding stays outside the tappable area, clip rounds the ripple, and
            // the inner 8dp padding widens the touch target around the text.
            Text(
                stringResource(R.string.action_not_now),
                color = IMakeColors.textSecondary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(vertical = 4.dp).clip(RoundedCornerShape(8.dp)).clickable(onClick = onDismiss).padding(8.dp),
            )
        }
    }
}

@Composable
private fun PaywallBullet(text: String, icon: ImageVector) {
    // Full width keeps every row left-aligned with the usage meter above, with a fixed 10dp gap
    // between icon and label.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The icon is decorative, so the label alone carries the meaning for screen readers.
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = IMakeColors.done)
        Text(text, color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp)
    }
}
