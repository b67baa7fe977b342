/*
 * Shows the list of called pagers and lets staff ring a pager again, keeping the screen in step
 * with the local pager store and the server. Rows reach the screen through one path: snapshots
 * come from the store, pass through publish, which filters and sorts them and adds per-row flags,
 * then go into the UI state flow. A store revision change, a manual resync or a ring-again call
 * each reload snapshots off the main thread and republish. A once-a-second tick refreshes the
 * shared time so time-based row rules stay current.
 */
package com.alravo.swpos.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alravo.swpos.R
import com.alravo.swpos.data.RestaurantCatalogSync
import com.alravo.swpos.data.SwposDbHelper
import com.alravo.swpos.pager.PagerEvents
import com.alravo.swpos.pager.PagerSnapshot
import com.alravo.swpos.pager.PagerStateLogic
import com.alravo.swpos.pager.PagerStore
import com.alravo.swpos.pager.ServerClock
import com.alravo.swpos.util.AppErrorLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PagersViewModel(application: Application) : AndroidViewModel(application) {

    private val dbHelper = SwposDbHelper.getInstance(application)
    private val catalogSync = RestaurantCatalogSync()
    private val _uiState = MutableStateFlow(
        PagersUiState(nowMillis = ServerClock.nowMillis()),
    )
    val uiState: StateFlow<PagersUiState> = _uiState.asStateFlow()

    /**
     * Holds the running resync so that overlapping requests can be detected.
     */
    private var resyncJob: Job? = null
    /**
     * Uuids of pagers whose ring-again request is in flight; publish turns membership into each
     * row's ringing flag.
     */
    private var ringing = emptySet<String>()
    /**
     * Per-row error messages keyed by uuid; they survive later publishes until removed.
     */
    private val rowErrors = mutableMapOf<String, String>()

    init {
        viewModelScope.launch {
            PagerEvents.revision.collect { revision ->
                if (revision != 0L) {
                    val snapshots = withContext(Dispatchers.IO) { loadLocal() }
                    publish(snapshots)
                }
            }
        }
        // Refresh the clock once a second so time-based row state stays current.
        viewModelScope.launch {
            while (isActive) {
                _uiState.update { it.copy(nowMillis = ServerClock.nowMillis()) }
                delay(1000L)
            }
        }
    }

    fun resync() {
        val active = resyncJob
        // A second call while a resync is still active is ignored rather than queued.
        if (active?.isActive == true) return
        resyncJob = viewModelScope.launch {
            // The loading flag is set only when no rows are shown yet, so a refresh keeps existing
            // rows visible.
            if (_uiState.value.rows.isEmpty()) {
                _uiState.update { it.copy(isLoading = true, loadError = null) }
            }
            try {
                val snapshots = withContext(Dispatchers.IO) {
                    // The server list replaces the local pager rows, and sale tokens are then
                    // joined onto the result.
                    val remote = catalogSync.listPagers(dbHelper.writableDatabase)
                    PagerStore.withSaleTokens(
                        dbHelper.readableDatabase,
                        PagerStore.replaceFromServer(dbHelper.writableDatabase, remote),
                    )
                }
                // Passing null clears any earlier load error after a successful sync.
                publish(snapshots, null)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not logged or treated as a load failure.
                throw e
            } catch (e: Exception) {
                AppErrorLog.app("Pager list failed", e.message ?: e::class.java.simpleName)
                // On failure the locally stored rows are still shown, together with the load error
                // message.
                val snapshots = withContext(Dispatchers.IO) { loadLocal() }
                publish(
                    snapshots,
                    getApplication<Application>().getString(R.string.pagers_load_failed),
                )
            }
        }
    }

    fun ringAgain(uuid: String) {
        // A null from beginRing ends the call with no state change.
        val next = PagerStateLogic.beginRing(ringing, uuid) ?: return
        val row = _uiState.value.rows.firstOrNull { it.uuid == uuid } ?: return
        // The ring is refused unless the row's state and the current time allow ringing again.
        if (!PagerStateLogic.showRingAgain(row.toSnapshot(), _uiState.value.nowMillis)) return
        // A missing or blank token sets a row error and publishes it without starting a request.
        val token = row.clientToken?.takeIf { it.isNotBlank() } ?: run {
            rowErrors[uuid] = getApplication<Application>().getString(
                R.string.pager_ring_missing_token,
            )
            publish(currentRows(), _uiState.value.loadError)
            return
        }
        // The ringing set is updated only after every check passes, so the next publish shows the
        // row as ringing.
        ringing = next
        rowErrors.remove(uuid)
        publish(currentRows(), _uiState.value.loadError)
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    catalogSync.markPagerReady(dbHelper.writableDatabase, token)
                }
                rowErrors.remove(uuid)
                val snapshots = withContext(Dispatchers.IO) { loadLocal() }
                // The uuid leaves the ringing set before the reloaded rows are published, so the
                // row stops showing a ring in progress.
                ringing -= uuid
                publish(snapshots, _uiState.value.loadError)
            } catch (e: CancellationException) {
                // Clearing the flag on cancellation keeps the row from staying marked as ringing.
                ringing -= uuid
                throw e
            } catch (e: Exception) {
                AppErrorLog.app("Pager ring again failed", e.message ?: e::class.java.simpleName)
                rowErrors[uuid] = getApplication<Application>().getString(R.string.pager_ring_failed)
                ringing -= uuid
                val snapshots = withContext(Dispatchers.IO) { loadLocal() }
                publish(snapshots, _uiState.value.loadError)
            }
        }
    }

    private fun currentRows(): List<PagerSnapshot> = _uiState.value.rows.map { it.toSnapshot() }

    private fun loadLocal(): List<PagerSnapshot> {
        val readable = dbHelper.readableDatabase
        return PagerStore.withSaleTokens(readable, PagerStore.loadAll(readable))
    }

    private fun publish(
        snapshots: List<PagerSnapshot>,
        loadError: String? = _uiState.value.loadError,
    ) {
        // Only called pagers are kept, sorted with the most recent call first; a missing call time
        // sorts last, and equal times sort by number. For example, calls at 9000 and 5000 give the
        // 9000 row first.
        val rows = snapshots
            .filter(PagerStateLogic::isCalled)
            .sortedWith(compareByDescending<PagerSnapshot> { it.lastCalledAtMillis ?: Long.MIN_VALUE }
                .thenBy { it.number })
            .map { snapshot ->
                PagerRowUi(
                    uuid = snapshot.uuid,
                    number = snapshot.number,
                    clientToken = snapshot.clientToken,
                    callCount = snapshot.callCount,
                    acknowledged = snapshot.acknowledged,
                    acknowledgedAtMillis = snapshot.acknowledgedAtMillis,
                    lastCalledAtMillis = snapshot.lastCalledAtMillis,
                    status = snapshot.status,
                    ringing = snapshot.uuid in ringing,
                    error = rowErrors[snapshot.uuid],
                )
            }
        _uiState.update { it.copy(isLoading = false, rows = rows, loadError = loadError) }
    }
}

