/*
 * Posts local notifications from two sources: countdown events collected from HubRealtimeService
 * once start is called, and finished agent sessions passed to sessionFinished. start launches a
 * collector on a main-thread scope that is never cancelled here. Each event updates lastCountdown
 * and then runs a per-second countdown that suspends the collector, so later events wait until the
 * current countdown ends. Both paths return without posting when notification permission is
 * missing or NotificationManager is unavailable.
 */
package com.ralvolor.agent.data

import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.ralvolor.agent.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// Local notifications for realtime deployment countdowns and finished sessions.
object DeploymentNotifications {
    const val CHANNEL_DEPLOYMENT = "imake_deployment"
    const val CHANNEL_ACTIVITY = "imake_activity"
    // Agent-finished notifications.
    const val CHANNEL_SESSIONS = "imake_sessions"
    /**
     * Fixed id, so each tick replaces the same notification, and any countdown replaces the one
     * before it.
     */
    private const val COUNTDOWN_NOTIFICATION_ID = 7701
    /**
     * SupervisorJob keeps a failed child coroutine from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _lastCountdown = MutableStateFlow<String?>(null)
    val lastCountdown: StateFlow<String?> = _lastCountdown.asStateFlow()

    fun start(context: Context) {
        scope.launch {
            HubRealtimeService.countdowns.collect { event ->
                _lastCountdown.value = event.reason
                runCountdown(context, event)
            }
        }
    }

    private suspend fun runCountdown(context: Context, event: HubRealtimeService.CountdownEvent) {
        if (!canNotify(context)) return
        val nm = ContextCompat.getSystemService(context, NotificationManager::class.java) ?: return
        // With seconds = 3 this posts 3, 2, 1 about a second apart, then cancels; with zero or
        // fewer seconds it posts nothing and only cancels.
        for (n in event.seconds downTo 1) {
            val notification = NotificationCompat.Builder(context, CHANNEL_DEPLOYMENT)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.resources.getQuantityString(R.plurals.countdown_title, n, n))
                .setContentText(event.reason)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()
            nm.notify(COUNTDOWN_NOTIFICATION_ID, notification)
            delay(1000)
        }
        // Cancels only after the final one-second delay, so the last value stays visible for its
        // full second.
        nm.cancel(COUNTDOWN_NOTIFICATION_ID)
    }

    // A finished agent run, posted as a notification with its last response.
    fun sessionFinished(context: Context, session: AgentSession) {
        if (!canNotify(context)) return
        val nm = ContextCompat.getSystemService(context, NotificationManager::class.java) ?: return
        val n = NotificationCompat.Builder(context, CHANNEL_SESSIONS)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(session.displayTitle)
            .setContentText(session.lastResponse.take(140))
            .setStyle(NotificationCompat.BigTextStyle().bigText(session.lastResponse.take(400)))
            .setAutoCancel(true)
            .build()
        // The id comes from the session id's hash, so a session finishing again replaces its own
        // notification, and two sessions whose ids share a hash replace each other's.
        nm.notify(session.id.hashCode(), n)
    }

    private fun canNotify(context: Context): Boolean {
        // Below API 33 (TIRAMISU) posting notifications needs no runtime permission, so it is
        // treated as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }
}
