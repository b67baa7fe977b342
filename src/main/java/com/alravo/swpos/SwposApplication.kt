/*
 * Prepares process-wide services when the application starts: error logging, device heartbeat,
 * theme and locale, notification channels, foreground tracking, push tokens, currency format and
 * background work. onCreate runs these steps in order. Only the currency refresh is wrapped in a
 * try, so an exception from any other step leaves onCreate.
 */
package com.alravo.swpos

import android.app.Application
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.work.Configuration
import com.alravo.swpos.data.AppPreferencesStore
import com.alravo.swpos.data.SwposDbHelper
import com.alravo.swpos.network.DeviceHeartbeat
import com.alravo.swpos.pager.AppForeground
import com.alravo.swpos.pager.MenuOrderNotifications
import com.alravo.swpos.pager.PagerNotifications
import com.alravo.swpos.pager.PosPushTokens
import com.alravo.swpos.util.AppErrorLog
import com.alravo.swpos.util.CurrencyFormat
import com.alravo.swpos.work.AutoBackupWorker
import com.alravo.swpos.work.CustomerSyncWorker
import com.alravo.swpos.work.SalesSyncWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class SwposApplication : Application(), Configuration.Provider {

    /**
     * WorkManager's default configuration: WorkManager initialises on demand, at the first
     * getInstance, which onCreate's worker scheduling makes.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the whole heartbeat
     * scope. The scope runs on the IO dispatcher.
     */
    private val heartbeatScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        AppErrorLog.init(this)

        DeviceHeartbeat(this).start(heartbeatScope)

        // Apply the language preference at process start.
        val lang = AppPreferencesStore(this).getLanguage()
        // The app locks to light mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(lang))

        // On Android 8 and later, notifications can only be posted to channels that already exist,
        // so both channels are created at startup.
        PagerNotifications.ensureChannel(this)
        MenuOrderNotifications.ensureChannel(this)
        AppForeground.register(this)

        PosPushTokens.onAppStart(this)

        try { CurrencyFormat.refresh(SwposDbHelper.getInstance(this).readableDatabase) }
        catch (_: Exception) { /* ignored; the currency format is left unrefreshed */ }

        // Schedules the periodic jobs and kicks off an immediate one-shot sync.
        SalesSyncWorker.enqueue(this)
        CustomerSyncWorker.enqueue(this)
        AutoBackupWorker.syncSchedule(this)
        SalesSyncWorker.enqueueNow(this)
        CustomerSyncWorker.enqueueNow(this)
    }
}
