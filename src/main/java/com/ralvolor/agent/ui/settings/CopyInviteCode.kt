/*
 * Asks AuthManager for a new invite, copies its code to the clipboard and writes a status message
 * into the shared message state; only a successful create then passes friends and invites to
 * reloadFriends.
 */
package com.ralvolor.agent.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.ralvolor.agent.R
import com.ralvolor.agent.data.AuthManager
import com.ralvolor.agent.data.ClusterInvite
import com.ralvolor.agent.data.Friend

/** Creates an invite code, copies it to the clipboard and reloads the friends list. */
suspend fun copyInviteCode(
    clipboard: ClipboardManager,
    context: Context,
    message: MutableState<String?>,
    friends: MutableState<List<Friend>>,
    invites: MutableState<List<ClusterInvite>>
) {
    val invite = AuthManager.createInvite()
    val code = invite?.code
    // A null invite and an invite without a code both take the failure branch, so the clipboard
    // stays untouched.
    if (code != null) {
        clipboard.setText(AnnotatedString(code))
        message.value = context.getString(R.string.friends_invite_copied, code)
        reloadFriends(friends, invites)
    } else {
        message.value = context.getString(R.string.friends_invite_failed)
    }
}
