/*
 * Keeps the parent app in the foreground while it listens for child requests. start launches this
 * service through ContextCompat.startForegroundService, and onStartCommand promotes it with the
 * silent notification built by RequestNotifier.
 */
package com.torderex.parent.notify

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat

/**
 * Ön-plan servis — çocuk isteklerini dinlerken sessiz bir bildirim gösterir.
 * Sistem tarafından kapatılırsa yeniden başlatılır (START_STICKY).
 */
class ParentListenService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = RequestNotifier(this).listeningNotification()
        // This must follow a startForegroundService launch; the fixed ID means repeated start
        // commands replace one notification.
        startForeground(LISTEN_ID, n)
        return START_STICKY
    }

    companion object {
        private const val LISTEN_ID = 41

        fun start(context: Context) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, ParentListenService::class.java)
            )
        }
    }
}
