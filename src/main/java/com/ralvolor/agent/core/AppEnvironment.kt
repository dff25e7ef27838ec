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

  /** The cluster hub; the system property `imake.hubUrl` points it elsewhere. */
  val CLUSTER_HUB_URL: String
    get() = System.getProperty("imake.hubUrl") ?: "https://cluster.agenthub.example"
  const val CLUSTER_API_KEY = "YOUR_CLUSTER_API_KEY"

  /** The build service; the system property `imake.buildUrl` points it elsewhere. */
  val CURSOR_PROXY_URL: String
    get() = System.getProperty("imake.buildUrl") ?: "https://cursor-proxy.agenthub.example"

  val clusterWebSocketUrl: String
    get() = CLUSTER_HUB_URL
      .replace("https://", "") + ""

  const val DOWNLOADS_URL = "https://agenthub.example/downloads"

  const val PRIVACY_POLICY_URL = "https://agenthub.example/privacy"
}
