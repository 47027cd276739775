/*
 * Posts a single notification on a dedicated channel saying watch sessions are waiting for upload,
 * and can cancel it. ensureChannel needs to run before sessionReady, since the builder targets
 * CHANNEL_ID and posts to a missing channel are not shown on Android versions with channels. Every
 * post reuses NOTIFICATION_ID, so a newer post replaces the previous one and clear removes it.
 * Tapping opens MainActivity with an extra and auto-cancels the notification.
 */
package com.quaribex.wgg

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * Posts an Android notification when a session has arrived from the watch and is waiting to be
 * uploaded. Tapping it opens the app and clears the notification.
 */
object SessionNotifier {
    private const val CHANNEL_ID = "wgg_sessions"
    /**
     * One fixed ID makes repeated arrivals update a single notification instead of stacking.
     */
    private const val NOTIFICATION_ID = 4201

    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Sessions from your watch",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Tells you when a session has arrived and is waiting to be uploaded."
        }
        // Creating a channel that already exists is allowed, so repeated calls do no harm.
        manager.createNotificationChannel(channel)
    }

    fun sessionReady(context: Context, durationSeconds: Long?, waiting: Int) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // The waiting count takes priority: with 3 waiting, the duration is ignored.
        val what = when {
            waiting > 1 -> "$waiting sessions are waiting. Tap to add a spot and upload them."
            durationSeconds != null && durationSeconds > 0 -> {
                // Rounds to the nearest minute with a floor of 1; for example 20 s gives 1 and 150
                // s gives 3.
                val mins = maxOf(1, Math.round(durationSeconds / 60.0).toInt())
                "A ${mins} min session arrived from your watch. Tap to add a spot and upload it."
            }
            else -> "A session arrived from your watch. Tap to add a spot and upload it."
        }
        val tapIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Asks the app to open the list of watch sessions waiting for upload.
            putExtra("open_watch_sessions", true)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras; FLAG_IMMUTABLE stops the receiver from altering the intent.
        val pending = PendingIntent.getActivity(
            context,
            0,
            tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification: Notification =
            Notification.Builder(context, CHANNEL_ID)
                .setContentTitle("New session ready")
                .setContentText(what)
                .setStyle(Notification.BigTextStyle().bigText(what))
                .setSmallIcon(R.drawable.ic_session)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build()
        try {
            manager.notify(NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
            // Notification permission not granted; the notification is skipped.
        }
    }

    fun clear(context: Context) {
        // Cancels by the shared ID; this does nothing when no notification is showing.
        context.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
    }
}
