package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

/**
 * 엔타이틀먼트 응답. 요금제/상태와 주간 사용 한도 정보를 담는다.
 */
@Serializable
data class EntitlementResponse(
    val userId: String = "",
    val plan: String = "free",
    val status: String = "active",
    val expiresAt: Long? = null,
    val weekLimit: Int = 50,
    val weekUsed: Int = 0,
    val weekRemaining: Int = 50,
    val weekResetsAt: Long = 0,
    val unlimited: Boolean = false,
)
