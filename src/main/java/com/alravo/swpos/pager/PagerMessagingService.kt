/*
 * Receives push messages and routes them by their "type" field: menu orders are pulled into local
 * storage and announced, while pager acknowledgements are checked and written to the database. An
 * ack must pass, in order, a non-blank pager uuid, a positive numeric call count and a merchant
 * match before anything is stored. Both paths read the local merchant the same way through
 * localMerchant. New push tokens are handed straight to PosPushTokens.
 */
package com.alravo.swpos.pager

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.alravo.swpos.data.MenuOrderStore
import com.alravo.swpos.data.SwposDbHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class PagerMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        PosPushTokens.onNewToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        if (data["type"] == "menu_order") {
            showMenuOrder(data)
            return
        }
        if (data["type"] != PagerNotifications.TYPE_ACK) return
        val pagerUuid = data["pager_uuid"]?.trim().orEmpty()
        // A missing or non-numeric call_count drops the message here, before the uuid is checked.
        val callCount = data["call_count"]?.toIntOrNull() ?: return
        if (pagerUuid.isEmpty() || callCount <= 0) return
        if (!merchantMatches(data["merchant_uuid"])) return

        // When the timestamp is absent or parseToMillis yields null, the ack time falls back to
        // ServerClock.
        val ackMillis = PagerTimes.parseToMillis(data["acknowledged_at"])
            ?: ServerClock.nowMillis()
        val saved = try {
            PagerStore.applyIncomingAck(
                SwposDbHelper.getInstance(applicationContext).writableDatabase,
                pagerUuid,
                data["number"].orEmpty(),
                callCount,
                ackMillis,
            )
        } catch (e: Exception) {
            // Only the exception class name is logged, and the ack is dropped without feedback.
            Log.w(TAG, "Pager ack was not saved (${e.javaClass.simpleName})")
            return
        }
        // Feedback plays only when the store reports the ack as saved and the app is in the
        // foreground.
        if (saved && AppForeground.isInForeground()) {
            PagerAckFeedback.play(applicationContext)
        }
    }

    private fun showMenuOrder(data: Map<String, String>) {
        val storeUuid = MenuOrderMessages.uuid(data, localMerchant()) ?: return
        try {
            // Blocks the message thread until pullOne finishes, so the notification below is shown
            // only after the save attempt.
            runBlocking(Dispatchers.IO) {
                MenuOrderStore.pullOne(applicationContext, storeUuid)
            }
            // Reached only when pullOne did not throw.
            MenuOrderLaunch.noteSaved(storeUuid)
        } catch (e: Exception) {
            Log.w(TAG, "Menu order was not saved (${e.javaClass.simpleName})")
        }
        val title = data["title"]?.trim().orEmpty()
        val body = data["body"]?.trim().orEmpty()
        // The notification is attempted even if the save failed; the bell is the fallback when
        // show returns false.
        if (!MenuOrderNotifications.show(this, storeUuid, title, body)) {
            MenuOrderNotifications.playBell(this)
        }
    }

    /**
     * Any read failure counts as an unknown local merchant, an empty string.
     */
    private fun localMerchant(): String = try {
        PagerStore.readResUuid(SwposDbHelper.getInstance(applicationContext).readableDatabase).orEmpty()
    } catch (e: Exception) {
        ""
    }

    /**
     * Rejects only when both sides are non-blank and differ: remote "" passes, local "" passes,
     * local "a" with remote "b" fails.
     */
    private fun merchantMatches(remoteMerchant: String?): Boolean {
        val remote = remoteMerchant?.trim().orEmpty()
        if (remote.isEmpty()) return true
        val local = localMerchant()
        return local.isEmpty() || local == remote
    }

    private companion object {
        const val TAG = "PosPush"
    }
}
