/*
 * Returns this device's push messaging token, or null when Firebase is not set up in the build or
 * the request fails. currentToken first checks for the generated google_app_id string resource,
 * then creates the default FirebaseApp if none exists, then suspends on the token task. The
 * missing-setup warning is logged at most once per process through a shared flag.
 */
package com.alravo.swpos.pager

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Keeps Firebase optional at runtime until google-services.json is present.
 *
 * Until it is added and the Google services plugin is applied, no FCM token is returned.
 */
object FirebaseGate {

    private const val TAG = "PosPush"
    /**
     * Set once by logMissing so repeated token calls log the warning only one time; compareAndSet
     * keeps this true even across threads.
     */
    private val missingLogged = AtomicBoolean(false)

    /**
     * getIdentifier returns 0 when no resource has that name, so a nonzero id means the generated
     * string is present.
     */
    fun isConfigured(context: Context): Boolean {
        val app = context.applicationContext
        val resId = app.resources.getIdentifier(
            "google_app_id",
            "string",
            app.packageName,
        )
        return resId != 0
    }

    suspend fun currentToken(context: Context): String? {
        val app = context.applicationContext
        if (!isConfigured(app)) {
            logMissing()
            return null
        }
        // Reuses an existing default app; if initializeApp throws or returns null, the result is
        // null.
        val firebaseApp = try {
            if (FirebaseApp.getApps(app).isEmpty()) {
                FirebaseApp.initializeApp(app)
            } else {
                FirebaseApp.getInstance()
            }
        } catch (e: Exception) {
            Log.w(TAG, "TODO: Firebase is not configured (${e.javaClass.simpleName})")
            return null
        }
        if (firebaseApp == null) {
            logMissing()
            return null
        }
        // The listener can fire after the coroutine is cancelled, so the isActive check avoids
        // resuming a finished continuation. A blank token is reported as null.
        return suspendCancellableCoroutine { cont ->
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!cont.isActive) return@addOnCompleteListener
                if (task.isSuccessful) {
                    cont.resume(task.result?.takeIf { it.isNotBlank() })
                } else {
                    Log.w(TAG, "FCM token request failed (${task.exception?.javaClass?.simpleName})")
                    cont.resume(null)
                }
            }
        }
    }

    private fun logMissing() {
        if (missingLogged.compareAndSet(false, true)) {
            Log.w(
                TAG,
                "TODO: add app/google-services.json and apply the Google services plugin before FCM can register this device",
            )
        }
    }
}
