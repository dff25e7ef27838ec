/*
 * Keeps one low-priority ongoing notification in step with the agent sessions that are running
 * now. start must run first: it stores the application context, loads the saved enabled flag,
 * cancels any notification already posted under this ID and collects SessionStore.sessions on the
 * main thread, passing each list to sync. setEnabled saves the flag, then either syncs with the
 * current list or cancels. Until start has run, sync and clear do nothing.
 */
package com.ralvolor.agent.data

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.ralvolor.agent.R
import com.ralvolor.agent.core.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * One quiet ongoing notification for Agent sessions still working.
 *
 * It observes the session list from [SessionStore]. When disabled or when
 * notification permission is missing, the local notification is not shown.
 */
object SessionActivityNotification {
    /**
     * A fixed ID means each notify replaces the same notification and cancel removes it.
     */
    private const val NOTIFICATION_ID = 7702
    private const val ENABLED_KEY = "live_activity_enabled"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var appContext: Context? = null

    private val _isEnabled = MutableStateFlow(false)
    val isEnabled: StateFlow<Boolean> = _isEnabled.asStateFlow()

    fun start(context: Context) {
        appContext = context.applicationContext
        _isEnabled.value = Prefs.bool(ENABLED_KEY, false)
        clear()
        scope.launch {
            SessionStore.sessions.collect { sync(it) }
        }
    }

    fun setEnabled(enabled: Boolean) {
        _isEnabled.value = enabled
        Prefs.put(ENABLED_KEY, enabled)
        if (enabled) {
            sync(SessionStore.sessions.value)
        } else {
            clear()
        }
    }

    internal fun sync(sessions: List<AgentSession>) {
        // There is no context before start, so this returns at once.
        val context = appContext ?: return
        // Returns without cancelling, so a notification that is already shown stays up; only
        // setEnabled(false) or an empty running list removes it here.
        if (!_isEnabled.value || !canNotify(context)) return
        val running = sessions.filter { it.isRunningNow }
        if (running.isEmpty()) {
            clear()
            return
        }
        val manager = ContextCompat.getSystemService(context, NotificationManager::class.java) ?: return
        // The most recently updated running session supplies the text: with sessions updated at
        // 100 and 200, the one at 200 is used.
        val primary = running.maxByOrNull { it.updatedAtMillis } ?: running.first()
        // A null queue length counts as zero, so lengths 2 and null give 2.
        val queued = running.sumOf { it.queueLength ?: 0 }
        val title = if (running.size == 1) {
            primary.displayTitle
        } else {
            context.resources.getQuantityString(
                R.plurals.activity_running_title,
                running.size,
                running.size
            )
        }
        val content = buildString {
            // The preview is cut to 120 characters, and a blank preview falls back to the working
            // string.
            append(primary.preview.take(120).ifBlank { context.getString(R.string.chat_working) })
            if (queued > 0) {
                append(" · ")
                append(context.resources.getQuantityString(R.plurals.activity_queued, queued, queued))
            }
        }
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP }
        // With no launch intent for the package, the notification has no tap action.
        val pending = launch?.let {
            PendingIntent.getActivity(
                context,
                0,
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
        val notification = NotificationCompat.Builder(context, "imake_activity")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setOngoing(true)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setProgress(0, 0, true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .apply { pending?.let(::setContentIntent) }
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }

    private fun clear() {
        val context = appContext ?: return
        ContextCompat.getSystemService(context, NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
    }

    /**
     * Before Android 13 there is no runtime permission for notifications, so this check passes.
     */
    private fun canNotify(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
}
