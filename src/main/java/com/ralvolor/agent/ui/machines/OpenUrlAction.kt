/*
 * A callback that opens a URL string through the given context with an ACTION_VIEW intent.
 */
package com.ralvolor.agent.ui.machines

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenUrlAction(
    private val context: Context,
    private val url: String,
) : () -> Unit {
    override fun invoke() {
        // startActivity throws ActivityNotFoundException when no installed app can handle the
        // parsed URI.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
