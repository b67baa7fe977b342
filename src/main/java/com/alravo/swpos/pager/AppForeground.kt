/*
 * Tracks whether any activity of the app is started (visible), so push handlers can tell a
 * foreground app from a background one. SwposApplication registers it once at process start; the
 * count is read from the messaging thread, hence the atomic counter.
 */
package com.alravo.swpos.pager

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

object AppForeground {
    private val started = AtomicInteger(0)
    private val registered = AtomicBoolean(false)

    /** Registers the lifecycle callbacks; later calls do nothing. */
    fun register(application: Application) {
        if (!registered.compareAndSet(false, true)) return
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                started.incrementAndGet()
            }

            override fun onActivityStopped(activity: Activity) {
                started.updateAndGet { (it - 1).coerceAtLeast(0) }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    /** True while at least one activity is between onStart and onStop. */
    fun isInForeground(): Boolean = started.get() > 0
}
