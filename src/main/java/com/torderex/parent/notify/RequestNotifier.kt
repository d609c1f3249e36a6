/*
 * Builds and posts the parent app's notifications on two channels, one with high importance for
 * child requests and one with minimal importance for the foreground listener. Each builder calls
 * ensureChannels first, so the channel exists before posting, and each attaches the same
 * PendingIntent that opens MainActivity. Request notifications are keyed by the device ID's hash,
 * which cancel reuses.
 */
package com.torderex.parent.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.torderex.parent.MainActivity
import com.torderex.parent.R

/**
 * Çocuk cihazlardan gelen istekleri (ek süre / yardım) ebeveyne bildirir.
 * Bildirime dokunulduğunda uygulama açılır.
 */
class RequestNotifier(private val context: Context) {
    private val manager =
        context.getSystemService(NotificationManager::class.java)

    /**
     * Creating a channel whose ID already exists does not add a second channel, so this can run
     * before every notification.
     */
    fun ensureChannels() {
        manager.createNotificationChannel(
            NotificationChannel(ALERTS, "Çocuk istekleri", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Ek süre ve yardım istekleri"
            }
        )
        // Sessiz ön-plan servisi kanalı
        manager.createNotificationChannel(
            NotificationChannel(LISTEN, "Bağlantı", NotificationManager.IMPORTANCE_MIN)
        )
    }

    /**
     * Sessiz ön-plan servis bildirimi. startForeground için gerekli.
     */
    fun listeningNotification(): Notification {
        ensureChannels()
        return NotificationCompat.Builder(context, LISTEN)
            .setSmallIcon(R.drawable.ic_stat_shield)
            .setContentTitle("VY Safe Kids")
            .setContentText("Çocuk istekleri dinleniyor")
            .setOngoing(true).setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(openApp())
            .build()
    }

    fun notifyRequest(deviceId: String, deviceName: String, message: String) {
        ensureChannels()
        val notif = NotificationCompat.Builder(context, ALERTS)
            .setSmallIcon(R.drawable.ic_stat_shield)
            .setContentTitle(deviceName.ifBlank { "Çocuk cihazı" })
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$deviceName: $message"))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(openApp())
            .build()
        // Aynı cihazın yeni bildirimleri birbirini günceller, öbek oluşturmaz
        manager.notify(deviceId.hashCode(), notif)
    }

    /**
     * Uses the same hashCode key as notifyRequest, so only that device's latest request
     * notification is removed.
     */
    fun cancel(deviceId: String) = manager.cancel(deviceId.hashCode())

    private fun openApp(): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call share one PendingIntent, and
        // FLAG_IMMUTABLE stops its receiver from changing the intent.
        return PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private companion object {
        const val ALERTS = "vy.requests"
        const val LISTEN = "vy.listen"
    }
}
