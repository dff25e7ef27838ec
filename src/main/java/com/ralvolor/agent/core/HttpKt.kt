package com.ralvolor.agent.core

import okhttp3.Request

fun Request.Builder.clusterHeaders(apiKey: String = AppEnvironment.CLUSTER_API_KEY): Request.Builder {
  return header("Accept", "application/json")
    .header("X-API-Key", apiKey)
}
