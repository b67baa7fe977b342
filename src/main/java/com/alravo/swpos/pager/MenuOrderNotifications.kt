/*
 * Posts high-priority new-order notifications that use a bundled bell sound, and can also play the
 * bell directly. ensureChannel keeps one channel whose sound matches the bundled resource and
 * deletes the older channel id. show calls ensureChannel before every post. Tapping a notification
 * opens MainActivity with the menu_order type and the order UUID as extras.
 */
package com.alravo.swpos.pager

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.alravo.swpos.MainActivity
import com.alravo.swpos.R

object MenuOrderNotifications {

    const val CHANNEL_ID = "menu_order_bell"
    const val EXTRA_TYPE = "type"
    const val EXTRA_ORDER_UUID = "order_uuid"
    private const val PREVIOUS_CHANNEL_ID = "menu_order"

    /**
     * Channels exist only on API 26 and later; on older versions the builder's setSound supplies
     * the bell instead.
     */
    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.deleteNotificationChannel(PREVIOUS_CHANNEL_ID)
        val sound = bellUri(context)
        val existing = manager.getNotificationChannel(CHANNEL_ID)
        // A matching sound means the channel is already current, so nothing is recreated.
        if (existing?.sound == sound) return
        // Channel sound can't be changed after creation, so recreate it.
        if (existing != null) manager.deleteNotificationChannel(CHANNEL_ID)
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.menu_order_channel_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            setSound(sound, notificationAudio())
        }
        manager.createNotificationChannel(channel)
    }

    fun show(context: Context, orderUuid: String, title: String, body: String): Boolean {
        ensureChannel(context)
        val manager = NotificationManagerCompat.from(context)
        // Returns false without posting when notifications are turned off for the app.
        if (!manager.areNotificationsEnabled()) return false
        val open = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_TYPE, MenuOrderMessages.TYPE)
            putExtra(EXTRA_ORDER_UUID, orderUuid)
        }
        // The request code and the notification id both come from the UUID hash, so a second
        // notice for the same order replaces the first. FLAG_UPDATE_CURRENT refreshes the extras
        // in that case.
        val intent = PendingIntent.getActivity(
            context,
            orderUuid.hashCode(),
            open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_order_notification)
            .setContentTitle(title.ifBlank { context.getString(R.string.menu_order_title) })
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(bellUri(context))
            .setAutoCancel(true)
            .setContentIntent(intent)
            .build()
        // notify can throw SecurityException when the notification permission is not granted; this
        // reports false instead of crashing.
        return try {
            manager.notify(orderUuid.hashCode(), notification)
            true
        } catch (_: SecurityException) {
            false
        }
    }

    fun playBell(context: Context) {
        // create returns null if the resource can't be prepared. Otherwise the player releases
        // itself once playback finishes.
        val player = MediaPlayer.create(context, R.raw.order_up_bell) ?: return
        player.setOnCompletionListener { it.release() }
        player.start()
    }

    /**
     * Builds a uri to the raw bell resource from its numeric id. The channel and the builder both
     * use this same uri.
     */
    private fun bellUri(context: Context) =
        Uri.parse("android.resource://${context.packageName}/${R.raw.order_up_bell}")

    private fun notificationAudio(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
}
