/*
 * Drives the logged-out screen from two kinds of state: AuthManager's isSigningIn and authError
 * flows, and locally remembered flags for the native Google credential flow. The native path runs
 * GoogleAuthClient.signIn in this composition's coroutine scope and passes the account to
 * AuthManager.completeNativeGoogleSignIn; the browser paths call AuthManager.startBrowserLogin
 * with a provider. The two error sources merge into one dismissible banner, the local one first,
 * and the two busy sources into one spinner state that replaces the sign-in buttons.
 */
package com.ralvolor.agent.ui.auth

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvolor.agent.R
import com.ralvolor.agent.auth.GoogleAuthClient
import com.ralvolor.agent.auth.toAuthMessage
import com.ralvolor.agent.core.AppEnvironment
import com.ralvolor.agent.data.AuthManager
import com.ralvolor.agent.ui.theme.IMakeColors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Sign-in screen shown while logged out. Offers native Google sign-in and browser sign-in with
 * Google or Apple; while a sign-in runs it shows a spinner with a cancel button. AppRoot leaves
 * this screen by itself once [AuthManager.isLoggedIn] turns true.
 */
@Composable
fun LoginScreen() {
    // The context is passed both to GoogleAuthClient and to AuthManager.startBrowserLogin.
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // Coroutines launched in this scope are cancelled when LoginScreen leaves the composition,
    // which also cancels a pending native sign-in.
    val scope = rememberCoroutineScope()
    // Collecting as state makes the screen recompose whenever AuthManager starts or ends a sign-in
    // or sets an error.
    val isSigningIn by AuthManager.isSigningIn.collectAsState()
    val authError by AuthManager.authError.collectAsState()
    // The credential picker is up before AuthManager knows of the sign-in, so this screen tracks
    // the native sign-in's wait and the picker's own errors itself.
    var nativeSignIn by remember { mutableStateOf(false) }
    // Holds the message toAuthMessage builds from a failed native sign-in; null while there is
    // none.
    var nativeError by remember { mutableStateOf<String?>(null) }
    // The local error wins; for example, if both a picker failure and an older authError are set,
    // the picker's message is the one shown.
    val error = nativeError ?: authError
    // True while either AuthManager reports a sign-in or the native picker is still waiting.
    val busy = isSigningIn || nativeSignIn

    // Both errors are cleared and nativeSignIn is set before the launch, so the spinner replaces
    // the buttons at once and no stale message sits above it.
    fun signInNatively() {
        AuthManager.clearError()
        nativeError = null
        nativeSignIn = true
        scope.launch {
            try {
                val account = GoogleAuthClient(context).signIn()
                AuthManager.completeNativeGoogleSignIn(account)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope, as when the screen leaves, is not shown
                // as a sign-in error.
                throw e
            } catch (e: Throwable) {
                nativeError = e.toAuthMessage()
            } finally {
                // Runs after success, failure and cancellation alike, so the buttons return unless
                // AuthManager's isSigningIn still keeps busy true.
                nativeSignIn = false
            }
        }
    }

    // Only nativeError is cleared here; authError is left to AuthManager.
    fun signInInBrowser(provider: AuthManager.Provider) {
        nativeError = null
        AuthManager.startBrowserLogin(context, provider)
    }

    // systemBarsPadding keeps the content clear of the status and navigation bars.
    Box(
        Modifier
            .fillMaxSize()
            .background(IMakeColors.background)
            .systemBarsPadding(),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This weighted spacer and the one after the tagline split the free height evenly, so
            // the logo block sits centred above the error banner and buttons.
            Spacer(Modifier.weight(1f))
            Image(
                painter = painterResource(R.drawable.imake_logo),
                contentDescription = null,
                modifier = Modifier
                    .size(96.dp)
                    .clip(RoundedCornerShape(22.dp)),
            )
            Spacer(Modifier.height(16.dp))
            // The app name is a literal, as on the menu, so it is never translated.
            Text("iMake", color = IMakeColors.textPrimary, fontSize = 32.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(R.string.login_tagline),
                color = IMakeColors.textSecondary,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.weight(1f))

            // The banner is composed only while one of the two error sources holds a message.
            error?.let { message ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(IMakeColors.danger.copy(alpha = 0.14f))
                        .padding(start = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.ErrorOutline, contentDescription = null, tint = IMakeColors.danger, modifier = Modifier.size(18.dp))
                    Text(
                        message,
                        color = IMakeColors.textPrimary,
                        fontSize = 13.sp,
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 10.dp, vertical = 10.dp),
                    )
                    // Dismissing clears both sources; clearing one alone would let the other show
                    // again through the merged error.
                    IconButton(onClick = {
                        nativeError = null
                        AuthManager.clearError()
                    }) {
                        Icon(
                            Icons.Filled.Close,
                            contentDescription = stringResource(R.string.action_close),
                            tint = IMakeColors.textSecondary,
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))
            }

            // While busy the sign-in buttons are not composed at all, so no second sign-in can be
            // started from this screen.
            if (busy) {
                Column(
                    Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    CircularProgressIndicator(color = IMakeColors.accent, modifier = Modifier.size(32.dp))
                    Text(stringResource(R.string.login_signing_in), color = IMakeColors.textSecondary, fontSize = 14.sp)
                    // Cancel stops the browser sign-in's polling. The native sign-in's picker has
                    // its own dismissal, so cancel is offered for the browser wait only.
                    if (!nativeSignIn) {
                        // An outlined button, matching the lower-emphasis browser choices.
                        LoginButton(stringResource(R.string.action_cancel), filled = false) {
                            AuthManager.cancelBrowserLogin()
                        }
                    }
                }
            } else {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The only filled choice, which starts the native credential picker rather
                    // than a browser flow.
                    LoginButton(stringResource(R.string.login_google), filled = true) { signInNatively() }
                    LoginButton(stringResource(R.string.login_google_browser), filled = false) {
                        signInInBrowser(AuthManager.Provider.GOOGLE)
                    }
                    LoginButton(stringResource(R.string.login_apple), filled = false) {
                        signInInBrowser(AuthManager.Provider.APPLE)
                    }
                }
            }

            Spacer(Modifier.height(20.dp))
            // clickable comes after clip so the ripple follows the rounded corners, and the
            // padding after it enlarges the tap area around the text.
            Text(
                stringResource(R.string.login_privacy),
                color = IMakeColors.textTertiary,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                textDecoration = TextDecoration.Underline,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable { uriHandler.openUri(AppEnvironment.PRIVACY_POLICY_URL) }
                    .padding(6.dp),
            )
            Spacer(Modifier.height(16.dp))
        }
    }
}

/** A full-width sign-in button: white and filled for the main choice, outlined for the rest. */
@Composable
private fun LoginButton(text: String, filled: Boolean, onClick: () -> Unit) {
    // Both styles are OutlinedButton; filled only swaps in a white container and border with black
    // text, so every choice keeps the same 52.dp height and shape.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, if (filled) Color.White else IMakeColors.cardStroke),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (filled) Color.White else IMakeColors.card,
            contentColor = if (filled) Color.Black else IMakeColors.textPrimary,
        ),
    ) {
        Text(text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
