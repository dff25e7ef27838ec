package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

/** Session counts of one federated instance. */
@Serializable
data class DigestInstanceStats(
    val running: Int? = null,
    val done: Int? = null,
    val unread: Int? = null,
    val total: Int? = null,
)
