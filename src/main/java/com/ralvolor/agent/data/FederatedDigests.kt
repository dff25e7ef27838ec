package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

/** Digests of every federated instance, keyed by instance, with the instances that failed to answer. */
@Serializable
data class FederatedDigests(
    val instanceCount: Int? = null,
    val instances: Map<String, FederatedDigestInstance>? = null,
    val errors: Map<String, String>? = null,
)
