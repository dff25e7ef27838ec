/*
 * Shows the data-sharing consent as a modal bottom sheet built from string resources: a title, an
 * intro, four titled sections, a privacy-policy link, an allow button and a secondary not-now
 * link. The two callbacks are its only outcomes; the link opens a URL and calls neither of them.
 */
package com.ralvolor.agent.ui.consent

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvolor.agent.R
import com.ralvolor.agent.core.AppEnvironment
import com.ralvolor.agent.ui.PrimaryButton
import com.ralvolor.agent.ui.theme.IMakeColors

/**
 * Asks for consent to share the user's text with the AI service: what is sent, to whom, how it
 * is handled and the user's choice. It records nothing itself; the caller grants consent in
 * [onAllow]. Dismissing the sheet counts as [onCancel].
 */
@Composable
fun AiDataSharingConsentSheet(onAllow: () -> Unit, onCancel: () -> Unit) {
    // skipPartiallyExpanded makes the sheet open straight to full height, without the half-height
    // stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Read during composition, because a composition local cannot be read inside the click lambda.
    val uriHandler = LocalUriHandler.current

    ModalBottomSheet(onDismissRequest = onCancel, sheetState = sheetState, containerColor = IMakeColors.background) {
        // The column scrolls so every section and button stays reachable on short screens; both
        // paddings come after the scroll, so they move with the content.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                stringResource(R.string.consent_title),
                color = IMakeColors.textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(stringResource(R.string.consent_intro), color = IMakeColors.textSecondary, fontSize = 14.sp)
            ConsentSection(stringResource(R.string.consent_what_title), stringResource(R.string.consent_what_body))
            ConsentSection(stringResource(R.string.consent_who_title), stringResource(R.string.consent_who_body))
            ConsentSection(stringResource(R.string.consent_how_title), stringResource(R.string.consent_how_body))
            ConsentSection(stringResource(R.string.consent_choice_title), stringResource(R.string.consent_choice_body))
            // clip comes before clickable so the press ripple has rounded corners, and the padding
            // after clickable lies inside the touch area.
            Text(
                stringResource(R.string.consent_privacy_link),
                color = IMakeColors.accent,
                fontSize = 14.sp,
                textDecoration = TextDecoration.Underline,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable { uriHandler.openUri(AppEnvironment.PRIVACY_POLICY_URL) }
                    .padding(vertical = 4.dp),
            )
            // Allowing only calls onAllow; the sheet does not hide itself, so the caller decides
            // when it goes away.
            PrimaryButton(label = stringResource(R.string.consent_allow), onClick = onAllow)
            // Not now calls the same onCancel as dismissing the sheet, so the caller sees one
            // outcome for both.
            Text(
                stringResource(R.string.consent_not_now),
                color = IMakeColors.textSecondary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onCancel)
                    .padding(8.dp),
            )
        }
    }
}

/**
 * A titled block of the sheet: a semibold title above its body text, 4dp apart.
 */
@Composable
private fun ConsentSection(title: String, body: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, color = IMakeColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(body, color = IMakeColors.textSecondary, fontSize = 14.sp)
    }
}
