package com.alravo.swpos

import android.app.NotificationManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.alravo.swpos.data.AppPreferencesStore
import com.alravo.swpos.pager.MenuOrderNotifications
import com.alravo.swpos.pager.PagerNotifications
import com.alravo.swpos.pager.PosPushTokens
import com.alravo.swpos.work.PosPushTokenWorker
import com.alravo.swpos.work.SalesSyncWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplication

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppStartTest : StandInTest() {
    @Test
    fun applicationStartBeatsMakesChannelsAndSchedulesWork() {
        // Set before onCreate so start-up reads it; auto_backup is one of the unique works checked
        // below.
        AppPreferencesStore(ctx).setAutoBackupEnabled(true)
        // The app's Application, attached and started once the stand-in and WorkManager are up.
        val app = SwposApplication()
        // Attaches the base context by hand, because the Application is built directly instead of
        // by the framework.
        Shadow.extract<ShadowApplication>(app).callAttach(ctx.baseContext)
        app.onCreate()
        val channels = ctx.getSystemService(NotificationManager::class.java)!!
        listOf(PagerNotifications.CHANNEL_ID, MenuOrderNotifications.CHANNEL_ID).forEach { assertNotNull(it, channels.getNotificationChannel(it)) }
        val wm = WorkManager.getInstance(ctx)
        listOf("sales_sync", "customer_sync", "auto_backup", "sales_sync_now", "customer_sync_now", "pos_push_token")
            .forEach { assertTrue(it, wm.getWorkInfosForUniqueWork(it).get().isNotEmpty()) }
        // The heartbeat arrives asynchronously, so this polls up to 500 times at 20 ms, about 10
        // seconds, reading the shared state under its lock.
        repeat(500) { if (synchronized(standIn.state) { standIn.state.heartbeats.isEmpty() }) Thread.sleep(20) }
        // single() also fails the test if more than one heartbeat arrived.
        assertEquals(key, synchronized(standIn.state) { standIn.state.heartbeats.single().get("token").asString })
    }

    @Test
    fun salesAndPushTokenWorkersRunToSuccess() {
        syncCatalog() // the merchant becomes known
        val sale = recordSale(line(2, "Chicken Shawarma", 1.2, 2), payments = listOf("Cash" to 2.64))
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(SalesSyncWorker::class.java))
        // A succeeded worker is not enough; the local row must also be marked SYNCED.
        assertEquals("SYNCED", sales.getSale(db, sale)!!.syncStatus)
        PosPushTokens.onNewToken(ctx, "fcm-token-1")
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(PosPushTokenWorker::class.java))
        val registered = synchronized(standIn.state) { standIn.state.pushTokens.getValue("fcm-token-1") }
        assertEquals("android" to standIn.state.merchantUuid, registered.get("platform").asString to registered.get("res_uuid").asString)
    }
}
