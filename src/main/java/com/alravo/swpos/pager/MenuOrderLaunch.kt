/*
 * Passes order UUIDs from notifications to the UI. offer keeps only the newest UUID in a replay-1
 * flow, so a late collector still sees it, and consume clears that UUID once it has been opened.
 * noteSaved broadcasts saved UUIDs without replay.
 */
package com.alravo.swpos.pager

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Latest order UUID to open once the app has left its waiting routes, plus saved-order notices. */
object MenuOrderLaunch {

    private val updates = MutableSharedFlow<String>(replay = 1, extraBufferCapacity = 1)
    val orders: SharedFlow<String> = updates.asSharedFlow()
    private val saved = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val savedOrders: SharedFlow<String> = saved.asSharedFlow()

    fun offer(uuid: String) {
        val next = uuid.trim().takeIf { it.isNotEmpty() } ?: return
        updates.tryEmit(next)
    }

    fun noteSaved(uuid: String) {
        val done = uuid.trim().takeIf { it.isNotEmpty() } ?: return
        saved.tryEmit(done)
    }

    fun consume() {
        updates.resetReplayCache()
    }

    fun canOpen(route: String?): Boolean {
        // Example: "sync?x=1" and "sync/2" both reduce to "sync", which is in WAITING, so the
        // result is false. Null or blank also gives false.
        val page = route?.takeIf { it.isNotBlank() }?.substringBefore('?')?.substringBefore('/') ?: return false
        return page !in WAITING
    }

    private val WAITING = setOf(
        "splash",
        "api",
        "no_internet",
        "sync",
        "login",
        "register_open",
    )
}
