package com.ralvolor.agent

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState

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

    // Any pending deep link (session, new session or voice call) lands the
    // user in chat, whatever screen they were on.
    LaunchedEffect(pendingSessionId, pendingNewSession, pendingVoiceCall) {
        // This effect runs before the login gate, so a deep link that arrives while logged out
        // still sets CHAT and takes effect once login completes.
        if (pendingSessionId != null || pendingNewSession || pendingVoiceCall) {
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
        null -> MainMenuScreen(onNavigate = { destination = it })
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
}
