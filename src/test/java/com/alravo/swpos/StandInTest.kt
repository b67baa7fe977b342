/*
 * Base of the tests that run the app against the stand-ins (stubs/server): a fresh database, the
 * backend stand-in on a local port with the app's host properties pointing at it, and the app
 * configured with the store's subdomain and key as its API screen does. Each test gets a WorkManager
 * of its own context. The tests run on a plain Application, since SwposApplication.onCreate would
 * run before the stand-in is up (AppStartTest runs it after this setup). runWorker enqueues one
 * worker and waits for its end state.
 */
package com.alravo.swpos

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.close
import com.alravo.swpos.data.ApiConfigStore
import com.alravo.swpos.data.CartItem
import com.alravo.swpos.data.LocalSalesRepository
import com.alravo.swpos.data.SwposDbHelper
import com.alravo.swpos.data.SyncRunner
import com.alravo.swpos.network.RetrofitFactory
import com.alravo.swpos.stubs.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf

abstract class StandInTest {
    protected val ctx: Application = ApplicationProvider.getApplicationContext()
    protected lateinit var standIn: BackendStandIn
    protected val db get() = SwposDbHelper.getInstance(ctx).writableDatabase
    protected val key get() = standIn.state.apiKey
    protected val api by lazy { RetrofitFactory.create(standIn.state.subdomain) }
    protected val sales = LocalSalesRepository()

    @Before
    fun startStandIn() {
        restartStandIn()
        SwposDbHelper.deleteAndReset(ctx)
        ApiConfigStore(ctx).saveConfig(standIn.state.subdomain, standIn.state.apiKey)
        initWorkManager()
    }

    /** A new stand-in (fresh seed state, new port) and the host properties pointing at it. */
    protected fun restartStandIn() {
        standIn = BackendStandIn.start()
        standIn.applySystemProperties()
    }

    @After
    fun stopStandIn() {
        (WorkManager.getInstance(ctx) as WorkManagerImpl).apply { cancelAllWork().result.get() }.close()
        standIn.close()
        standIn.clearSystemProperties()
    }

    /** The whole catalog sync from the first step, as the sync screen runs it. */
    protected fun syncCatalog() = runBlocking {
        SyncRunner().runFrom(0, api, key, db, ctx, 1, onStepStarted = { _, _ -> }, onStepSucceeded = {})
    }

    protected fun line(itemId: Int, name: String, price: Double, qty: Int) = CartItem(itemId, name, "", price, qty)

    /** A sale at location 1, register 1, by employee 1; returns its local id. */
    protected fun recordSale(vararg lines: CartItem, payments: List<Pair<String, Double>>, isReturn: Boolean = false): Long =
        sales.insertPendingSale(db, 1, 1, 1, null, lines.toList(), payments, isReturn = isReturn, returnReason = "damaged".takeIf { isReturn })

    protected fun upload(localId: Long) = runBlocking { sales.trySync(localId, api, key, db, RetrofitFactory.v1SalesUrl(standIn.state.subdomain)) }

    /** A WorkManager of this test's context (WorkManager.initialize would keep an earlier test's). */
    private fun initWorkManager() = WorkManagerImpl.setDelegate(WorkManagerImpl(ctx, Configuration.Builder().build()))

    /** Enqueues [worker] with no constraints and waits until it ends; returns its final state. */
    protected fun runWorker(worker: Class<out ListenableWorker>): WorkInfo.State {
        val wm = WorkManager.getInstance(ctx)
        val request = OneTimeWorkRequest.Builder(worker).build()
        wm.enqueue(request)
        repeat(1000) { // up to 20 s
            shadowOf(Looper.getMainLooper()).idle()
            val state = wm.getWorkInfoById(request.id).get()!!.state
            if (state.isFinished) return state
            Thread.sleep(20)
        }
        return wm.getWorkInfoById(request.id).get()!!.state
    }
}
