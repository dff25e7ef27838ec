/*
 * Draws the app's home menu and a placeholder screen with Jetpack Compose. MainMenuScreen lays out
 * a header and one card per MenuDestination entry. Each card's tap calls onSelect with that entry,
 * and nothing here holds state or navigates. MenuCard reads the destination's icon, tint, title
 * and subtitle resources and its coming-soon flag, so a new enum entry gets a card with no change
 * here. FaceScanComingSoonScreen stands alone and only reports a back tap through onBack.
 */
package com.ralvolor.agent.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Face
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvolor.agent.R
import com.ralvolor.agent.ui.theme.IMakeColors

/**
 * The app's home hub — a vertical stack of [MenuCard]s, one per capability,
 * on a plain background. Cards are decoupled from navigation: the screen reports
 * a tapped [MenuDestination] up via [onSelect] and doesn't know how tapping it
 * changes what's shown. This file owns only the menu itself.
 */
@Composable
fun MainMenuScreen(onSelect: (MenuDestination) -> Unit) {
    // systemBarsPadding comes after background, so the colour fills behind the status and
    // navigation bars while the content stays inset from them.
    Box(
        Modifier
            .fillMaxSize()
            .background(IMakeColors.background)
            .systemBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Card stack centered vertically between two equal spacers.
        Column(Modifier.fillMaxSize()) {
            // The header sits above the first spacer, so it stays at the top while only the cards
            // are centered in the remaining height.
            MenuHeader(Modifier.padding(horizontal = 20.dp, vertical = 24.dp))

            // Both spacers have weight 1f, so they split the leftover height evenly: 300dp spare
            // gives 150dp above and 150dp below the cards. When the cards need all the height, the
            // spacers get none, and this column has no scroll modifier.
            Spacer(Modifier.weight(1f))

            Column(
                Modifier.padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Iterates entries in declaration order, so the enum's order is the on-screen
                // order from top to bottom.
                for (destination in MenuDestination.entries) {
                    // Each lambda captures its own loop value, so every card reports its own entry
                    // rather than the last one.
                    MenuCard(destination) { onSelect(destination) }
                }
            }

            Spacer(Modifier.weight(1f))
        }
    }
}

/** Logo + title block centered above the card stack. */
@Composable
private fun MenuHeader(modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A null contentDescription marks the logo as decorative for accessibility services, and
        // the title text below carries the meaning.
        Image(
            painter = painterResource(R.drawable.imake_logo),
            contentDescription = null,
            modifier = Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(17.dp)),
        )
        // The app name is a literal, unlike the tagline, which comes from string resources.
        Text(
            "iMake",
            color = IMakeColors.textPrimary,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            stringResource(R.string.menu_tagline),
            color = IMakeColors.textSecondary,
            fontSize = 15.sp,
        )
    }
}

/** A single tappable menu card. Coming-soon destinations stay tappable and
 *  carry a small badge. */
@Composable
private fun MenuCard(destination: MenuDestination, onTap: () -> Unit) {
    // clip comes before background and clickable, so both the fill and the touch ripple follow the
    // 20dp rounded corners. padding comes last, so the padded area is tappable too.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(IMakeColors.card)
            .clickable(onClick = onTap)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(15.dp),
    ) {
        // Icon badge — the capability icon on a tinted gradient-less chip.
        Box(
            Modifier
                .size(52.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(destination.tint),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is always drawn white on destination.tint, so its contrast depends on each
            // destination's tint.
            Icon(
                destination.icon,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = Color.White,
            )
        }

        // weight(1f) gives the text column all the width left after the 52dp badge and the
        // chevron, which pushes the chevron to the right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                Text(
                    stringResource(destination.titleRes),
                    color = IMakeColors.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The badge only adds a label and leaves onTap untouched, so the caller of
                // onSelect decides what a coming-soon entry leads to.
                if (destination.isComingSoon) {
                    val soon = stringResource(R.string.badge_soon)
                    // RoundedCornerShape(50) is a percentage, so each corner radius is half the
                    // badge's height and the badge becomes a pill.
                    Text(
                        soon,
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(Color.White.copy(alpha = 0.10f))
                            .padding(horizontal = 7.dp, vertical = 3.dp),
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Text(
                stringResource(destination.subtitleRes),
                color = IMakeColors.textSecondary,
                fontSize = 13.sp,
            )
        }

        // The chevron has no description and no click handler of its own, so the row's clickable
        // handles any tap on it.
        Icon(
            Icons.Filled.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White.copy(alpha = 0.25f),
        )
    }
}

/** Placeholder shown for the face scan destination. */
@Composable
fun FaceScanComingSoonScreen(onBack: () -> Unit) {
    // Uses the same background and inset pattern as the menu, but centers the content on both
    // axes.
    Box(
        Modifier
            .fillMaxSize()
            .background(IMakeColors.background)
            .systemBarsPadding(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.padding(horizontal = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Icon(
                Icons.Filled.Face,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = IMakeColors.scopeBlue,
            )
            Text(
                stringResource(R.string.menu_face_scan),
                color = IMakeColors.textPrimary,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                stringResource(R.string.face_scan_coming_soon),
                color = IMakeColors.textSecondary,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
            // This is the only interactive element on the screen, and it forwards to onBack so the
            // caller handles navigation.
            SecondaryButton(stringResource(R.string.action_back), onClick = onBack)
        }
    }
}
