/*
 * Trims the entered code, redeems it through AuthManager, writes the outcome into message, then
 * always clears the input and calls reloadFriends.
 */
package com.ralvolor.agent.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ralvolor.agent.R
import com.ralvolor.agent.data.AuthManager
import com.ralvolor.agent.data.ClusterInvite
import com.ralvolor.agent.data.Friend

/** Redeems the entered invite code, shows the outcome, clears the input and reloads the friends list. */
suspend fun redeemInviteCode(
    context: Context,
    redeemCode: MutableState<String>,
    message: MutableState<String?>,
    friends: MutableState<List<Friend>>,
    invites: MutableState<List<ClusterInvite>>
) {
    val code = redeemCode.value.trim()
    val result = AuthManager.redeemInvite(code)
    val text = if (result?.ok == true) {
        // The name falls back from nodeName to nodeId to an empty string.
        context.getString(R.string.friends_redeem_ok, result.nodeName ?: result.nodeId ?: "")
    } else {
        // The result's own error text wins; a null result gets the generic failure string.
        result?.error ?: context.getString(R.string.friends_redeem_failed)
    }
    message.value = text
    redeemCode.value = ""
    reloadFriends(friends, invites)
}
