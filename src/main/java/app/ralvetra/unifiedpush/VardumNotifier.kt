/*
 * Posts one notification per kind, message or call, that opens the app's launcher activity when
 * tapped. show returns early on Android 13+ without the notification permission, then calls
 * ensureChannels so the target channel exists before the builder uses it. Each kind has a fixed
 * notification ID, so a new ping replaces the previous one of the same kind while a message and a
 * call can stand side by side.
 */
package app.ralvetra.unifiedpush

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Wakeup notification in Vardum styling: separate channels for messages and calls.
 */
object VardumNotifier {
    /**
     * Once a channel exists, Android leaves its importance and vibration to the user, so changing
     * these values does not reach installs that already created it.
     */
    private const val CH_MESSAGES = "default"
    private const val CH_CALLS = "calls"
    /**
     * Used both as notification IDs and as PendingIntent request codes.
     */
    private const val ID_MESSAGE = 7001
    private const val ID_CALL = 7002
    /**
     * Opaque ARGB value; the literal is a Long above Int.MAX_VALUE, so toInt keeps its bit
     * pattern.
     */
    private const val TEAL = 0xFF20D9C2.toInt()

    fun show(c: Context, call: Boolean) {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return // notifications not granted — silently

        ensureChannels(c)
        // Null when the package has no launcher activity; the notification is then posted without
        // a tap action.
        val intent = c.packageManager.getLaunchIntentForPackage(c.packageName)
            ?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP) }
        val pi = intent?.let {
            PendingIntent.getActivity(
                c, if (call) ID_CALL else ID_MESSAGE, it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
        // Priority and category steer ranking below Android 8; from Android 8 the channel's
        // importance decides.
        val n = NotificationCompat.Builder(c, if (call) CH_CALLS else CH_MESSAGES)
            .setSmallIcon(R.drawable.vardum_notify)
            .setLargeIcon(BitmapFactory.decodeResource(c.resources, R.drawable.vardum_notify_large))
            .setColor(TEAL)
            .setContentTitle("Vardum")
            .setContentText(if (call) "Incoming call" else "Notification")
            .setPriority(if (call) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_HIGH)
            .setCategory(if (call) NotificationCompat.CATEGORY_CALL else NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .apply { pi?.let { setContentIntent(it) } }
            .build()
        NotificationManagerCompat.from(c).notify(if (call) ID_CALL else ID_MESSAGE, n)
    }

    private fun ensureChannels(c: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = c.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CH_MESSAGES) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CH_MESSAGES, "Messages", NotificationManager.IMPORTANCE_HIGH)
                    .apply {
                        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                        // Short vibration pulse for messages.
                        vibrationPattern = longArrayOf(0, 250, 250, 250)
                        enableVibration(true)
                    }
            )
        }
        if (nm.getNotificationChannel(CH_CALLS) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CH_CALLS, "Calls", NotificationManager.IMPORTANCE_MAX)
                    .apply {
                        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                        // Call cadence: longer double pulse.
                        vibrationPattern = longArrayOf(0, 600, 800, 600, 800)
                        enableVibration(true)
                    }
            )
        }
    }
}
