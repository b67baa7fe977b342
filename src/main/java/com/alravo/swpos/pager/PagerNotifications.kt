/*
 * Registers the high-importance notification channel for pager acknowledgements. Below Android O
 * there are no channels, so it returns early.
 */
package com.alravo.swpos.pager

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.alravo.swpos.R

object PagerNotifications {
    const val CHANNEL_ID = "pager_ack"
    /**
     * Compared against the push "type" field in the messaging service; it has the same value as
     * CHANNEL_ID.
     */
    const val TYPE_ACK = "pager_ack"

    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.pager_ack_channel_name),
                NotificationManager.IMPORTANCE_HIGH,
            )
        )
    }
}
