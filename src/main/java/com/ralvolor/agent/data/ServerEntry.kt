package com.ralvolor.agent.data

import com.ralvolor.agent.core.AppEnvironment
import kotlinx.serialization.Serializable

/**
 * A "server" you can send commands to. Every API path is read relative to a server.
 *
 *  - [Kind.NODE]        — a machine connected to the hosted cluster (reached via
 *                         the cluster gateway `/api/proxy/<nodeId>/...`).
 *  - [Kind.CUSTOM]      — a bring-your-own agent: any URL speaking the agent API.
 *  - [Kind.THIS_DEVICE] — this device; builds run in the cloud.
 */
@Serializable
data class ServerEntry(
    val id: String,
    val label: String,
    /** Tag shown under the label. */
    val subtitle: String = "",
    val kind: Kind = Kind.NODE,
    /** Cluster nodeId when [kind] == NODE; null otherwise. */
    val nodeId: String? = null,
    /** Base URL when [kind] == CUSTOM; null otherwise. */
    val directUrl: String? = null,
    /** Per-server API key. */
    val apiKey: String = "YOUR_API_KEY",
    val online: Boolean = true,
    val platform: String? = null,
) {
    enum class Kind { NODE, CUSTOM, THIS_DEVICE }

    /** True for the this-device entry. */
    val isThisDevice: Boolean get() = kind == Kind.THIS_DEVICE

    /** Absolute base URL for reads (nodes go through the gateway proxy). */
    val baseUrl: String
        get() = when (kind) {
            Kind.NODE -> AppEnvironment.CLUSTER_HUB_URL
            Kind.THIS_DEVICE -> AppEnvironment.CLUSTER_HUB_URL
            Kind.CUSTOM -> (directUrl ?: "").trimEnd('/')
        }

    /** Absolute path for a per-server read (`/api/flows`, `/api/jobs/...`). */
    fun readPath(path: String): String = when (kind) {
        Kind.CUSTOM -> path
        // A node without a usable nodeId falls back to the plain path.
        else -> { 
            val node = nodeId
            // Only a non-blank nodeId gets the proxy prefix: nodeId "abc" with "/api/flows" gives
            // "/api/proxy/abc/api/flows". THIS_DEVICE also takes this branch and, having no
            // nodeId, keeps the plain path.
            if (node.isNullOrBlank()) path else "/api/proxy/$node$path"
        }
    }

    companion object {
        const val THIS_DEVICE_ID = "this-device"

        val thisDevice = ServerEntry(
            id = THIS_DEVICE_ID,
            label = "This Device",
            subtitle = "Builds in the cloud, no computer needed",
            kind = Kind.THIS_DEVICE,
        )

        /**
         * The "node-" id prefix matches fromUserNode, so both sources map a node to the same id,
         * and it cannot collide with THIS_DEVICE_ID. A null online counts as offline.
         */
        fun fromNode(node: ClusterNode) = ServerEntry(
            id = "node-${node.id}",
            label = node.displayName,
            subtitle = node.subtitle,
            kind = Kind.NODE,
            nodeId = node.id,
            online = node.online == true,
            platform = node.platform,
        )

        fun fromUserNode(node: UserNode) = ServerEntry(
            id = "node-${node.id}",
            label = node.name.ifBlank { node.id },
            subtitle = node.platform ?: "",
            kind = Kind.NODE,
            nodeId = node.id,
            online = node.online == true,
            platform = node.platform,
        )
    }
}
