package com.ralvolor.agent

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.ralvolor.agent.data.AuthManager
import com.ralvolor.agent.data.ClusterPoller
import com.ralvolor.agent.data.DeepLinkRouter
import com.ralvolor.agent.data.EntitlementManager
import com.ralvolor.agent.data.HubRealtimeService
import com.ralvolor.agent.data.SessionStore
import com.ralvolor.agent.ui.FaceScanComingSoonScreen
import com.ralvolor.agent.ui.MainMenuScreen
import com.ralvolor.agent.ui.MenuDestination
import com.ralvolor.agent.ui.auth.LoginScreen
import com.ralvolor.agent.ui.chat.ChatShell
import com.ralvolor.agent.ui.game.GameFactoryScreen
import com.ralvolor.agent.ui.paywall.PaywallSheet
import com.ralvolor.agent.ui.theme.IMakeColors

/**
 * The single Activity: sets up the Compose content and hands deep-link Intents to [DeepLinkRouter].
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Route the deep-link Intent BEFORE the content is set up
        // (cold start: onCreate, warm start: onNewIntent).
        DeepLinkRouter.handle(intent)
        setContent {
            // One dark palette: the scheme's "on" colours and the Surface's content colour keep
            // text and icons that name no colour readable on the dark background.
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = IMakeColors.accent,
                    background = IMakeColors.background,
                    onBackground = IMakeColors.textPrimary,
                    surface = IMakeColors.background,
                    onSurface = IMakeColors.textPrimary,
                    surfaceVariant = IMakeColors.card,
                    onSurfaceVariant = IMakeColors.textSecondary,
                    error = IMakeColors.danger,
                ),
            ) {
                Surface(color = IMakeColors.background) { AppRoot() }
            }
        }
    }

    /**
     * The new Intent is routed directly, without setIntent, so getIntent() still returns the
     * Intent the activity was started with.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        DeepLinkRouter.handle(intent)
    }
}

/**
 * Single root entry point. Gates on auth state, starts the cluster
 * poller on login, and shows the main menu.
 *
 * Chat lives behind the [MenuDestination.CHAT] tile — the menu is the
 * default landing screen.
 */
@Composable
fun AppRoot() {
    val isLoggedIn by AuthManager.isLoggedIn.collectAsState()
    val userId by AuthManager.userId.collectAsState()
    val pendingSessionId by DeepLinkRouter.pendingSessionId.collectAsState()
    val pendingNewSession by DeepLinkRouter.pendingNewSession.collectAsState()
    val pendingVoiceCall by DeepLinkRouter.pendingVoiceCall.collectAsState()
    val sharedText by DeepLinkRouter.sharedText.collectAsState()
    val sharedStreamUri by DeepLinkRouter.sharedStreamUri.collectAsState()
    val showPaywall by EntitlementManager.showPaywall.collectAsState()

    // Which screen the user is on. null = the main menu.
    var destination by remember { mutableStateOf<MenuDestination?>(null) }

    // Connect the poller and realtime channel on login; reset the session
    // and disconnect everything on logout.
    LaunchedEffect(isLoggedIn, userId) {
        // Logged in with an empty userId takes the reset branch, so nothing connects until both
        // are set. The effect reruns whenever either key changes.
        if (isLoggedIn && userId.isNotEmpty()) {
            ClusterPoller.start()
            HubRealtimeService.connect()
            HubRealtimeService.refreshAuthentication()
            EntitlementManager.refresh(userId)
            AuthManager.refreshOneLiner()
        } else {
            SessionStore.signOutReset()
            ClusterPoller.stop()
            HubRealtimeService.disconnect()
        }
    }

    // Any pending deep link (session, new session, voice call or shared content) lands the
    // user in chat, whatever screen they were on.
    LaunchedEffect(pendingSessionId, pendingNewSession, pendingVoiceCall, sharedText, sharedStreamUri) {
        // This effect runs before the login gate, so a deep link that arrives while logged out
        // still sets CHAT and takes effect once login completes.
        if (pendingSessionId != null || pendingNewSession || pendingVoiceCall || sharedText != null || sharedStreamUri != null) {
            destination = MenuDestination.CHAT
        }
    }

    // Returning here skips the back handler and menu while logged out. Destination is remembered
    // above this point, so it survives a logout, and the next login resumes on that screen.
    if (!isLoggedIn) {
        LoginScreen()
        return
    }

    // Back from a feature returns to the menu rather than closing the app.
    BackHandler(enabled = destination != null) { destination = null }

    // Every screen except the menu returns to null on back, matching the BackHandler.
    when (destination) {
        null -> MainMenuScreen(onSelect = { destination = it })
        MenuDestination.CHAT -> ChatShell(onBack = { destination = null })
        MenuDestination.GAME_FACTORY -> GameFactoryScreen(
            onBack = { destination = null },
            onChatComplete = { sessionId ->
                DeepLinkRouter.openSession(sessionId)
                destination = MenuDestination.CHAT
            },
        )
        MenuDestination.FACE_SCAN -> FaceScanComingSoonScreen(onBack = { destination = null })
    }

    // Shown over whatever screen is open whenever a turn needs a plan the user lacks
    // (EntitlementManager.presentPaywall); every way of closing it goes through dismissPaywall.
    if (showPaywall) {
        PaywallSheet(
            reason = stringResource(R.string.paywall_reason),
            onDismiss = { EntitlementManager.dismissPaywall() },
        )
    }
}
