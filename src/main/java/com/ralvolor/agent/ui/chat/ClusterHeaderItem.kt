/*
 * Lazy-list item that derives the header counts from two observed states and passes them to
 * ClusterHeader.
 */
package com.ralvolor.agent.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import com.ralvolor.agent.data.ClusterNode
import com.ralvolor.agent.data.TaggedSession

/** The cluster status row. Online nodes exclude infrastructure nodes. */
@Composable
internal fun LazyItemScope.ClusterHeaderItem(
    tagged: State<List<TaggedSession>>,
    nodes: State<List<ClusterNode>>,
) {
    val list by tagged
    val nodeList by nodes
    val running = list.count { it.session.isRunningNow }
    // Only nodes whose online value is exactly true count; three online nodes, one of them
    // infrastructure, give 2.
    val online = nodeList.count { it.online == true && !it.isInfrastructure }
    ClusterHeader(list.size, running, online)
}
