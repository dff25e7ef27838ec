package com.ralvolor.agent

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.ralvolor.agent.data.DeepLinkRouter

/**
 * Tek Activity — Compose içeriğini kurar, deep-link Intent'lerini [DeepLinkRouter]'a iletir.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Deep-link Intent'ini içerik kurulmadan ÖNCE yönlendir
        // (cold start: onCreate, warm start: onNewIntent).
        DeepLinkRouter.handle(intent)
        setContent { AppRoutes() }
    }

    /**
     * The new Intent is routed directly, without setIntent, so getIntent() still returns the
     * Intent the activity was started with.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        DeepLinkRouter.handle(intent)
    }
}
