package com.ralvolor.agent.core

object AppFeatureFlags {
  // Outside staging, releases are only enabled for users in this allowlist.
  private val releaseUserAllowlist = setOf("", "", "")

  const val FRIENDS_TAB_ENABLED = false
  const val SETTINGS_CLUSTER_SECTION_ENABLED = false
  const val SETTINGS_NODE_INVENTORY_ENABLED = false

  fun releasesEnabled(userId: String): Boolean =
    AppEnvironment.isStaging || userId in releaseUserAllowlist
}
