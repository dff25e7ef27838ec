package com.ralvolor.agent.core

/**
 * Compile-time environment of the app.
 */
object AppEnvironment {
  enum class Variant {
    PRODUCTION,
    STAGING
  }

  val current: Variant = Variant.PRODUCTION

  val isStaging: Boolean get() = current == Variant.STAGING

  val appName: String
    get() = when (current) {
      Variant.PRODUCTION -> "iMake for Android"
      Variant.STAGING -> "iMake beta"
    }

  const val CLUSTER_HUB_URL = "https://cluster.agenthub.example"
  const val CLUSTER_API_KEY = "YOUR_CLUSTER_API_KEY"

  const val CURSOR_PROXY_URL = "https://cursor-proxy.agenthub.example"

  val clusterWebSocketUrl: String
    get() = CLUSTER_HUB_URL
      .replace("https://", "") + ""

  const val DOWNLOADS_URL = "https://agenthub.example/downloads"

  const val PRIVACY_POLICY_URL = "https://agenthub.example/privacy"
}
