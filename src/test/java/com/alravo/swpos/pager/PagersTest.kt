/*
 * Runs the restaurant pager lifecycle against the backend: registering a number for a sale token,
 * listing the pagers, marking one ready, which rings it, marking it done, and applying the
 * acknowledgement push that PagerMessagingService receives. The @Before step syncs settings and
 * the merchant first, because the RestaurantCatalogSync calls made afterwards depend on that local
 * data.
 */
package com.alravo.swpos.pager

import android.os.Bundle
import com.alravo.swpos.StandInTest
import com.alravo.swpos.data.PagerNumberTakenException
import com.alravo.swpos.data.RestaurantCatalogSync
import com.alravo.swpos.data.SyncRepository
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PagersTest : StandInTest() {
    private lateinit var restaurant: RestaurantCatalogSync
    /**
     * single() fails the test unless exactly one pager is stored.
     */
    private fun pager() = PagerStore.loadAll(db).single()

    @Before
    fun knowTheMerchant() = runBlocking {
        // Settings come first, then the merchant, in this order before any pager call.
        SyncRepository().syncSettings(api, key, db)
        restaurant = RestaurantCatalogSync()
        restaurant.syncMerchant(ctx, db)
    }

    @Test
    fun pagerRegisteredListedRungAndDone() = runBlocking {
        // registerPager returns the number it registered.
        assertEquals("0042", restaurant.registerPager(db, "0042", "sale-token-1"))
        // The same number for a different sale token is refused while the first pager is active.
        try { restaurant.registerPager(db, "0042", "sale-token-2"); fail("the number is taken") } catch (_: PagerNumberTakenException) {}
        assertEquals(listOf("0042"), restaurant.listPagers(db).map { it.number })
        assertEquals(1, pager().status)
        restaurant.markPagerReady(db, "sale-token-1")
        // Ready moves the status from 1 to 2, counts one call, and the backend records one ring.
        assertEquals(2 to 1, pager().status to pager().callCount)
        assertEquals(1, standIn.state.pagerCalls.size)
        restaurant.markPagerDone(db, "sale-token-1")
        // Done is status 3, both locally and in the backend's pager record.
        assertEquals(3, pager().status)
        assertEquals(3, standIn.state.pagers.single().get("status").asInt)
    }

    @Test
    fun pagerAckPushUpdatesTheStoredPager() = runBlocking {
        restaurant.registerPager(db, "0042", "sale-token-1")
        restaurant.markPagerReady(db, "sale-token-1")
        // ackPager runs under the backend state's lock and returns the acknowledged pager as JSON.
        val acked = synchronized(standIn.state) { standIn.state.ackPager("0042", null) } // the diner taps the pager
        // Builds the data payload of an acknowledgement push; the server's uuid field is renamed
        // to pager_uuid, and the other fields keep their names.
        fun push(merchant: String) = RemoteMessage(Bundle().apply {
            putString("type", PagerNotifications.TYPE_ACK); putString("merchant_uuid", merchant)
            listOf("uuid" to "pager_uuid", "number" to "number", "call_count" to "call_count", "acknowledged_at" to "acknowledged_at")
                .forEach { (from, to) -> putString(to, acked.get(from).asString) }
        })
        val service = Robolectric.setupService(PagerMessagingService::class.java)
        // A push naming another merchant is ignored.
        service.onMessageReceived(push("another-merchant"))
        assertFalse(pager().acknowledged)
        service.onMessageReceived(push(standIn.state.merchantUuid))
        assertTrue(pager().acknowledged)
        // The acknowledgement changes neither the status nor the call count.
        assertEquals(2 to 1, pager().status to pager().callCount)
    }
}
