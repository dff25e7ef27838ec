/*
 * Loads every persisted singleton store once at process start, installing Prefs before any of them
 * and the TTS and call-log stores alongside. It then registers three notification channels, starts
 * the deployment and session-activity notifiers, and launches an audio-note prune. A
 * process-lifecycle observer ties the realtime connection and phone-presence reporting to the app
 * moving between foreground and background.
 */
package com.ralvolor.agent

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.ralvolor.agent.core.Prefs
import com.ralvolor.agent.data.AudioNoteStore
import com.ralvolor.agent.data.AuthManager
import com.ralvolor.agent.data.CloudSessionStore
import com.ralvolor.agent.data.ClusterClient
import com.ralvolor.agent.data.ConsentStore
import com.ralvolor.agent.data.DeploymentNotifications
import com.ralvolor.agent.data.EntitlementManager
import com.ralvolor.agent.data.GameLibrary
import com.ralvolor.agent.data.HubRealtimeService
import com.ralvolor.agent.data.SessionActivityNotification
import com.ralvolor.agent.data.SessionStore
import com.ralvolor.agent.voice.TtsManager
import com.ralvolor.agent.voice.VoiceCallLogStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** App-wide singletons — load persisted state once. */
class IMakeApplication : Application() {

    /**
     * SupervisorJob keeps one failed launch, such as a presence report, from cancelling the scope
     * and later launches; Main.immediate starts work at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate() {
        super.onCreate()
        Prefs.install(this)
        AuthManager.load()
        ConsentStore.load()
        EntitlementManager.load()
        ClusterClient.load()
        SessionStore.load()
        CloudSessionStore.load()
        GameLibrary.load()
        TtsManager.load(this)
        VoiceCallLogStore.install(filesDir)
        createNotificationChannels()
        DeploymentNotifications.start(this)
        SessionActivityNotification.start(this)
        // Launched so onCreate does not wait for the prune; it runs on the main thread until its
        // first suspension.
        scope.launch { AudioNoteStore.pruneOlderThan(30) }

        // Realtime follows the app's lifecycle. In the foreground (when signed in) it connects the
        // WebSocket and reports the phone present; in the background it reports the phone away.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                // An empty cluster user id skips both the connect and the presence report for this
                // foreground.
                if (AuthManager.clusterUserId.isEmpty()) return
                HubRealtimeService.connect()
                scope.launch { ClusterClient.reportPhonePresence(true) }
            }

            override fun onStop(owner: LifecycleOwner) {
                // Has no sign-in check, so "away" is reported even when signed out.
                scope.launch { ClusterClient.reportPhonePresence(false) }
            }
        })
    }

    private fun createNotificationChannels() {
        // Without the service, no channels are created. Re-creating an existing channel on each
        // start leaves the user's importance setting unchanged.
        val mgr = getSystemService(NotificationManager::class.java) ?: return
        mgr.createNotificationChannel(
            NotificationChannel("imake_sessions", getString(R.string.channel_sessions), NotificationManager.IMPORTANCE_DEFAULT),
        )
        mgr.createNotificationChannel(
            NotificationChannel("imake_deployment", getString(R.string.channel_deployment), NotificationManager.IMPORTANCE_HIGH),
        )
        mgr.createNotificationChannel(
            NotificationChannel("imake_activity", getString(R.string.channel_activity), NotificationManager.IMPORTANCE_LOW),
        )
    }
}
