/*
 * Keeps this device's push token registered with the restaurant backend under the current
 * merchant, using the token-link state held in PosPushTokenStore. Each lifecycle hook records an
 * event in the store and then enqueues PosPushTokenWorker, so all network work happens later in
 * perform. perform refreshes the token and the merchant, asks TokenRegistration.nextJob what is
 * pending, and runs upsert or delete calls, feeding each outcome back to the store as an event.
 * Call results become three outcomes: success, a retryable failure that ends the run with a retry
 * result, and a rejection that is recorded and not repeated.
 */
package com.alravo.swpos.pager

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.ListenableWorker
import com.alravo.swpos.data.SessionStore
import com.alravo.swpos.data.SwposDbHelper
import com.alravo.swpos.network.PosPushTokenDeleteRequest
import com.alravo.swpos.network.PosPushTokenRequest
import com.alravo.swpos.network.RestaurantRetrofit
import com.alravo.swpos.util.AppErrorLog
import com.alravo.swpos.work.PosPushTokenWorker
import java.io.IOException

object PosPushTokens {

    private const val TAG = "PosPush"
    private const val PLATFORM = "android"
    private const val API_KEY = "YOUR_API_KEY"

    /**
     * On a cold start, LoggedIn is replayed only when SessionStore reports a session, so a login
     * from an earlier process is reflected in the store; it is recorded before the merchant and
     * AppStarted events.
     */
    fun onAppStart(context: Context) {
        val app = context.applicationContext
        val store = PosPushTokenStore(app)
        if (SessionStore(app).hasSession()) store.update(TokenEvent.LoggedIn)
        rememberMerchant(app, store)
        store.update(TokenEvent.AppStarted)
        PosPushTokenWorker.enqueue(app)
    }

    fun onLogin(context: Context) {
        val app = context.applicationContext
        val store = PosPushTokenStore(app)
        rememberMerchant(app, store)
        store.update(TokenEvent.LoggedIn)
        PosPushTokenWorker.enqueue(app)
    }

    fun onLogout(context: Context) {
        val app = context.applicationContext
        val store = PosPushTokenStore(app)
        // The merchant is remembered before LoggedOut so the store still knows which merchant the
        // token was registered under when the logout is recorded.
        rememberMerchant(app, store)
        store.update(TokenEvent.LoggedOut)
        PosPushTokenWorker.enqueue(app)
    }

    fun onMerchantKnown(context: Context, resUuid: String) {
        // A blank merchant id is dropped without touching the store or enqueueing work.
        if (resUuid.isBlank()) return
        val app = context.applicationContext
        PosPushTokenStore(app).update(TokenEvent.MerchantKnown(resUuid))
        PosPushTokenWorker.enqueue(app)
    }

    fun onMerchantCleared(context: Context, previousResUuid: String?) {
        val app = context.applicationContext
        val store = PosPushTokenStore(app)
        // The previous merchant is recorded first so that MerchantCleared applies to it; a null or
        // blank value skips this step.
        if (!previousResUuid.isNullOrBlank()) store.update(TokenEvent.MerchantKnown(previousResUuid))
        store.update(TokenEvent.MerchantCleared)
        PosPushTokenWorker.enqueue(app)
    }

    fun onNewToken(context: Context, token: String) {
        // Blank tokens are ignored, so they never replace a stored token.
        if (token.isBlank()) return
        val app = context.applicationContext
        PosPushTokenStore(app).update(TokenEvent.TokenSaved(token))
        Log.i(TAG, "FCM token refreshed (${TokenRegistration.logHint(token)})")
        PosPushTokenWorker.enqueue(app)
    }

    suspend fun perform(context: Context): ListenableWorker.Result {
        val app = context.applicationContext
        val store = PosPushTokenStore(app)
        // Any failure while fetching the current token is swallowed, and the token already in the
        // store is used instead.
        runCatching { FirebaseGate.currentToken(app) }.getOrNull()
            ?.takeIf(String::isNotBlank)?.let { store.update(TokenEvent.TokenSaved(it)) }
        rememberMerchant(app, store)

        // At most three register/delete steps per run; leftover work is retried later.
        repeat(3) {
            // The link is reread on every pass because each update can change what nextJob
            // returns. For example, after a successful upsert the next pass may find a delete or
            // None.
            val link = store.read()
            when (TokenRegistration.nextJob(link)) {
                TokenJob.None -> return ListenableWorker.Result.success()
                TokenJob.Upsert -> {
                    val resUuid = link.resUuid.orEmpty()
                    val token = link.token.orEmpty()
                    // An upsert with no merchant or token ends the run as success and leaves the
                    // job for a later event to complete.
                    if (resUuid.isBlank() || token.isBlank()) return ListenableWorker.Result.success()
                    when (upsert(resUuid, token, deviceName())) {
                        CallOutcome.Success -> store.update(TokenEvent.RegisterSucceeded)
                        CallOutcome.Rejected -> store.update(TokenEvent.RegisterRejected)
                        CallOutcome.Retry -> {
                            store.update(TokenEvent.RegisterFailed)
                            return ListenableWorker.Result.retry()
                        }
                    }
                }
                TokenJob.Delete -> {
                    val resUuid = link.deleteResUuid
                    val token = link.token
                    // A delete that lacks a merchant or token cannot be sent, so it is marked done
                    // and the loop moves on to its next pass.
                    if (resUuid.isNullOrBlank() || token.isNullOrBlank()) {
                        store.update(TokenEvent.DeleteSucceeded)
                        return@repeat
                    }
                    when (delete(resUuid, token)) {
                        CallOutcome.Success -> store.update(TokenEvent.DeleteSucceeded)
                        // A rejected delete is settled like a successful one, so it is never
                        // retried.
                        CallOutcome.Rejected -> store.update(TokenEvent.DeleteSucceeded)
                        CallOutcome.Retry -> {
                            store.update(TokenEvent.DeleteFailed)
                            return ListenableWorker.Result.retry()
                        }
                    }
                }
            }
        }
        // If work is still pending after the three passes, a retry result makes WorkManager run
        // the worker again.
        return if (TokenRegistration.nextJob(store.read()) == TokenJob.None) ListenableWorker.Result.success() else ListenableWorker.Result.retry()
    }

    /**
     * Reads the merchant id from the local database. Errors and blank ids are ignored, so this
     * never clears a merchant the store already knows.
     */
    private fun rememberMerchant(context: Context, store: PosPushTokenStore) {
        runCatching {
            PagerStore.readResUuid(SwposDbHelper.getInstance(context).readableDatabase)
        }.getOrNull()?.takeIf(String::isNotBlank)?.let {
            store.update(TokenEvent.MerchantKnown(it))
        }
    }

    private enum class CallOutcome { Success, Retry, Rejected }

    private suspend fun upsert(resUuid: String, token: String, deviceName: String): CallOutcome = call("upsert") {
        val response = RestaurantRetrofit.createCatalog().upsertPosPushToken(
            API_KEY,
            PosPushTokenRequest(resUuid, token, PLATFORM, deviceName),
        )
        // Bodies are closed without being read, because only the status code is used.
        response.body()?.close()
        response.errorBody()?.close()
        response.code()
    }

    private suspend fun delete(resUuid: String, token: String): CallOutcome {
        return try {
            val response = RestaurantRetrofit.createCatalog().deletePosPushToken(
                API_KEY,
                PosPushTokenDeleteRequest(resUuid, token),
            )
            val code = response.code()
            response.body()?.close()
            response.errorBody()?.close()
            // deleteSettled decides which codes count as done, so delete does not use call's 2xx
            // rule.
            if (TokenRegistration.deleteSettled(code)) CallOutcome.Success
            else if (TokenRegistration.shouldRetry(false, code)) {
                logFailure("delete", code)
                CallOutcome.Retry
            } else {
                logFailure("delete", code)
                CallOutcome.Rejected
            }
        } catch (e: IOException) {
            logFailure("delete", null)
            CallOutcome.Retry
        }
    }

    /**
     * Runs block to get the HTTP status. A 2xx code gives Success, codes that shouldRetry accepts
     * give Retry, and any other code gives Rejected. An IOException is treated as offline and
     * gives Retry.
     */
    private suspend fun call(name: String, block: suspend () -> Int): CallOutcome = try {
        val code = block()
        when {
            code in 200..299 -> CallOutcome.Success
            TokenRegistration.shouldRetry(false, code) -> {
                logFailure(name, code)
                CallOutcome.Retry
            }
            else -> {
                logFailure(name, code)
                CallOutcome.Rejected
            }
        }
    } catch (e: IOException) {
        logFailure(name, null)
        CallOutcome.Retry
    }

    private fun logFailure(name: String, httpCode: Int?) {
        // A null code marks a transport failure, which is logged as offline.
        val message = if (httpCode == null) "offline" else "HTTP $httpCode"
        Log.w(TAG, "POS push token $name failed ($message)")
        AppErrorLog.api("POS push token $name failed", message)
    }

    /**
     * Builds the name from manufacturer and model, dropping blank or "unknown" parts and exact
     * duplicates. For example, "Google" and "Pixel 7" give "Google Pixel 7". An empty result falls
     * back to "Android", and the name is capped at 80 characters.
     */
    private fun deviceName(): String {
        val parts = listOf(Build.MANUFACTURER, Build.MODEL)
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.equals("unknown", ignoreCase = true) }
            .distinct()
        return parts.joinToString(" ").ifBlank { "Android" }.take(80)
    }
}
