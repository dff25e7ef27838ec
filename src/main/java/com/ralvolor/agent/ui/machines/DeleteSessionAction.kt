/*
 * A callback that deletes the site's cloud session in a coroutine launched on the given scope.
 */
package com.ralvolor.agent.ui.machines

import com.ralvolor.agent.data.CloudSessionStore
import com.ralvolor.agent.data.CloudSite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteSessionAction(
    private val scope: CoroutineScope,
    private val site: CloudSite,
) : () -> Unit {
    override fun invoke() {
        // runCatching swallows any failure, and invoke returns before the deletion finishes.
        scope.launch { runCatching { CloudSessionStore.delete(site.agentId) } }
    }
}
