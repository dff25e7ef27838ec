/*
 * Serializable reply whose four fields all default to null, so omitted keys still decode.
 */
package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

@Serializable
data class RedeemInviteResponse(
    val ok: Boolean? = null,
    val error: String? = null,
    val nodeId: String? = null,
    val nodeName: String? = null
)
