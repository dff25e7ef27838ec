package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

/**
 * Один доступный билд. Все поля опциональны — при отсутствии в данных
 * берутся значения по умолчанию.
 */
@Serializable
data class ReleaseItem(
    val slug: String = "",
    val name: String = "",
    val platform: String? = null,
    val version: String? = null,
    val url: String? = null,
    val notes: String? = null,
    val publishedAt: String? = null,
    val sizeBytes: Long? = null,
)
