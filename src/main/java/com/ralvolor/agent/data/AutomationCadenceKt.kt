@file:JvmName("AutomationCadenceKt")

package com.ralvolor.agent.data

/**
 * The standing prompt asks for this exact reply once the goal is achieved.
 */
internal const val AUTOMATION_COMPLETION_MARKER = "GOAL_COMPLETE"

internal fun automationStandingPrompt(goal: String): String = """
    You are continuing an ongoing automation session. Goal: ${goal.trim()}

    Review the conversation so far and take the next concrete step toward the goal. If the goal is already fully achieved, reply with $AUTOMATION_COMPLETION_MARKER.
""".trimIndent()
