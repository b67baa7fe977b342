/*
 * Drives the register hub screen by publishing one RegisterHubUiState stream that refresh and
 * syncRegister fill from the local SQLite database, the stored session and API settings, and the
 * server. refresh picks one of four outcomes: not tracking, a state rebuilt from the local session
 * row (when offline or when the error is one RegisterSessionStore would queue), the server's open
 * or closed status, or an error. syncRegister uploads pending session work and register data, then
 * starts a quiet status check that changes state only if it succeeds. Database and network calls
 * run on Dispatchers.IO, and state changes go through the MutableStateFlow.
 */
package com.alravo.swpos.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alravo.swpos.R
import com.alravo.swpos.data.ApiConfigStore
import com.alravo.swpos.data.RegisterRepository
import com.alravo.swpos.data.RegisterSessionStore
import com.alravo.swpos.data.RegisterTracking
import com.alravo.swpos.data.SessionStore
import com.alravo.swpos.data.SwposDbHelper
import com.alravo.swpos.data.SyncRepository
import com.alravo.swpos.network.RetrofitFactory
import com.alravo.swpos.util.ConnectivityHelper
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class RegisterViewModel(application: Application) : AndroidViewModel(application) {

    private val dbHelper = SwposDbHelper.getInstance(application)
    private val sessionStore = SessionStore(application)
    private val apiConfigStore = ApiConfigStore(application)
    private val repository = RegisterRepository()
    private val syncRepository = SyncRepository()

    /**
     * refresh treats a LOADING status as a cold load, so the initial value here decides whether
     * the first refresh counts as one.
     */
    private val _uiState = MutableStateFlow(RegisterHubUiState())
    val uiState: StateFlow<RegisterHubUiState> = _uiState.asStateFlow()

    fun refresh() {
        viewModelScope.launch {
            // In both branches the status stays as it is, so a later refresh keeps the last hub
            // visible instead of going back to loading. This update only clears the old sync error
            // and message.
            val isColdLoad = _uiState.value.status == RegisterHubStatus.LOADING
            _uiState.update {
                it.copy(
                    status = if (isColdLoad) RegisterHubStatus.LOADING else it.status,
                    errorMessage = null,
                    syncMessage = null,
                )
            }

            // The name is read first so that every branch below, including the early returns, can
            // show it.
            val registerName = withContext(Dispatchers.IO) { loadRegisterName() }
            val trackingEnabled = withContext(Dispatchers.IO) {
                RegisterTracking.enabled(dbHelper.readableDatabase)
            }
            // If tracking is off in the local database, the status is settled without any network
            // call.
            if (!trackingEnabled) {
                _uiState.update {
                    it.copy(status = RegisterHubStatus.NOT_TRACKING, registerName = registerName)
                }
                return@launch
            }

            // This replaces the whole state, not a copy, so isSyncing and any earlier fields are
            // reset to what localHubState builds.
            if (!ConnectivityHelper.isOnline(getApplication<Application>())) {
                _uiState.value = withContext(Dispatchers.IO) { localHubState(registerName) }
                return@launch
            }

            try {
                val status = withContext(Dispatchers.IO) {
                    // A missing register id, subdomain or API key throws with a localized message.
                    // The catch below shows it as errorMessage, unless
                    // RegisterSessionStore.shouldQueue sends it to the local fallback.
                    val registerId = sessionStore.getRegisterId()
                        ?: throw IllegalStateException(appString(R.string.pos_error_missing_session))
                    val subdomain = apiConfigStore.getSubdomain()
                        ?: throw IllegalStateException(appString(R.string.sync_missing_subdomain))
                    val api = RetrofitFactory.create(subdomain)
                    val apiKey = apiConfigStore.getApiKey()
                        ?: throw IllegalStateException(appString(R.string.sync_missing_api_key))
                    val status = repository.getStatus(api, apiKey, registerId)
                    // The server status is written into the local session row before the UI
                    // update. Later offline refreshes and sessionSyncError then read this latest
                    // server view.
                    RegisterSessionStore.applyServerStatus(dbHelper.writableDatabase, registerId, status)
                    status
                }

                _uiState.update { current ->
                    val isTrackingEnabled = status.tracking_enabled != false
                    val hubStatus = when {
                        !isTrackingEnabled -> RegisterHubStatus.NOT_TRACKING
                        status.open == true -> RegisterHubStatus.OPEN
                        else -> RegisterHubStatus.CLOSED
                    }
                    val shiftStart = if (hubStatus == RegisterHubStatus.OPEN) {
                        formatShiftStart(status.shift_start)
                    } else {
                        null
                    }
                    // Both reads use the session row that applyServerStatus just wrote, so the
                    // pending notice and error match the stored state.
                    val pendingNotice = pendingNoticeForCurrentRegister()
                    val syncError = sessionSyncError()
                    current.copy(
                        status = hubStatus,
                        registerName = registerName,
                        shiftStarted = shiftStart,
                        errorMessage = syncError,
                        pendingNotice = pendingNotice,
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the screen cancels the coroutine
                // instead of turning into an error state.
                throw e
            } catch (e: Exception) {
                // Dropping offline during the call, or an error that shouldQueue classifies, shows
                // the locally stored state instead of an error.
                if (!ConnectivityHelper.isOnline(getApplication<Application>()) || RegisterSessionStore.shouldQueue(e)) {
                    _uiState.value = withContext(Dispatchers.IO) { localHubState(registerName) }
                    return@launch
                }
                // A null or blank exception message falls back to the generic failure string.
                val message = e.message?.takeIf { it.isNotBlank() }
                    ?: appString(R.string.register_open_failed)
                _uiState.update {
                    it.copy(
                        status = RegisterHubStatus.UNKNOWN,
                        registerName = registerName,
                        errorMessage = message,
                    )
                }
            }
        }
    }

    fun syncRegister() {
        // The check runs before the launch, so a second call while a sync is already flagged is
        // dropped.
        if (_uiState.value.isSyncing) return
        viewModelScope.launch {
            _uiState.update { it.copy(isSyncing = true, errorMessage = null, syncMessage = null) }
            // Syncing needs the network, so going offline is reported as an error rather than as a
            // fall back to local state.
            if (!ConnectivityHelper.isOnline(getApplication<Application>())) {
                _uiState.update {
                    it.copy(
                        isSyncing = false,
                        errorMessage = appString(R.string.register_sync_need_network),
                    )
                }
                return@launch
            }
            try {
                withContext(Dispatchers.IO) {
                    val subdomain = apiConfigStore.getSubdomain()
                        ?: throw IllegalStateException(appString(R.string.sync_missing_subdomain))
                    val apiKey = apiConfigStore.getApiKey()
                        ?: throw IllegalStateException(appString(R.string.sync_missing_api_key))
                    val api = RetrofitFactory.create(subdomain)
                    val database = dbHelper.writableDatabase
                    // Pending register session work is pushed first, using the v1 sales URL, and
                    // then the registers table is synced. The name reloaded afterwards reflects
                    // the refreshed table.
                    RegisterSessionStore.syncAll(
                        api,
                        apiKey,
                        database,
                        RetrofitFactory.v1SalesUrl(subdomain),
                    )
                    syncRepository.syncRegisters(api, apiKey, database)
                }
                val registerName = withContext(Dispatchers.IO) { loadRegisterName() }
                _uiState.update {
                    it.copy(
                        isSyncing = false,
                        syncMessage = appString(R.string.register_sync_complete),
                        registerName = registerName,
                    )
                }
                // This is a separate coroutine, so if the status check fails, the success message
                // already shown is left alone.
                refreshStatusQuietly()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val message = e.message?.takeIf { it.isNotBlank() }
                    ?: appString(R.string.register_sync_failed)
                _uiState.update { it.copy(isSyncing = false, errorMessage = message) }
            }
        }
    }

    /**
     * Unlike refresh, a missing id, subdomain or key ends the check quietly. There is no local
     * fallback, no error, and nothing is written back through applyServerStatus.
     */
    private fun refreshStatusQuietly() {
        viewModelScope.launch {
            val trackingEnabled = withContext(Dispatchers.IO) {
                RegisterTracking.enabled(dbHelper.readableDatabase)
            }
            if (!trackingEnabled || !ConnectivityHelper.isOnline(getApplication<Application>())) return@launch
            try {
                val status = withContext(Dispatchers.IO) {
                    val registerId = sessionStore.getRegisterId() ?: return@withContext null
                    val subdomain = apiConfigStore.getSubdomain() ?: return@withContext null
                    val api = RetrofitFactory.create(subdomain)
                    val apiKey = apiConfigStore.getApiKey() ?: return@withContext null
                    repository.getStatus(api, apiKey, registerId)
                } ?: return@launch
                _uiState.update { current ->
                    val isTrackingEnabled = status.tracking_enabled != false
                    current.copy(
                        status = when {
                            !isTrackingEnabled -> RegisterHubStatus.NOT_TRACKING
                            status.open == true -> RegisterHubStatus.OPEN
                            else -> RegisterHubStatus.CLOSED
                        },
                        shiftStarted = if (isTrackingEnabled && status.open == true) formatShiftStart(status.shift_start) else null,
                        errorMessage = sessionSyncError(),
                        pendingNotice = pendingNoticeForCurrentRegister(),
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Keep the current hub state when the status check fails.
            }
        }
    }

    /**
     * Builds a complete state from local data alone. With no session or no stored row, open is
     * false and the hub shows CLOSED with no shift start.
     */
    private fun localHubState(registerName: String): RegisterHubUiState {
        val registerId = sessionStore.getRegisterId()
        val local = registerId?.let { RegisterSessionStore.get(dbHelper.readableDatabase, it) }
        val open = local?.isOpen == true
        val hubStatus = if (open) RegisterHubStatus.OPEN else RegisterHubStatus.CLOSED
        val shiftStart = if (open) formatShiftStart(local?.shiftStart) else null
        // The pending notice appears only when a session exists and RegisterSessionStore reports
        // unsynced work for that register.
        val pendingNotice = if (registerId != null &&
            RegisterSessionStore.hasPendingWork(dbHelper.readableDatabase, registerId)
        ) {
            appString(R.string.register_pending_sync)
        } else {
            null
        }
        return RegisterHubUiState(
            status = hubStatus,
            registerName = registerName,
            shiftStarted = shiftStart,
            isSyncing = false,
            errorMessage = local?.syncError,
            pendingNotice = pendingNotice,
        )
    }

    /**
     * Returns null when there is no session, so the notice is cleared instead of left from an
     * earlier register.
     */
    private fun pendingNoticeForCurrentRegister(): String? {
        val registerId = sessionStore.getRegisterId() ?: return null
        return if (RegisterSessionStore.hasPendingWork(dbHelper.readableDatabase, registerId)) {
            appString(R.string.register_pending_sync)
        } else {
            null
        }
    }

    /**
     * Returns null when there is no session or no stored row for the register.
     */
    private fun sessionSyncError(): String? {
        val registerId = sessionStore.getRegisterId() ?: return null
        return RegisterSessionStore.get(dbHelper.readableDatabase, registerId)?.syncError
    }

    /**
     * Returns an empty string when there is no session, no matching row, or a null name, so
     * callers never receive null.
     */
    private fun loadRegisterName(): String {
        val registerId = sessionStore.getRegisterId() ?: return ""
        dbHelper.readableDatabase.rawQuery(
            "SELECT name FROM registers WHERE register_id = ?",
            arrayOf(registerId.toString()),
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                // The name is trimmed so that stray whitespace from synced data does not show on
                // the hub.
                return cursor.getString(0)?.trim().orEmpty()
            }
        }
        return ""
    }

    /**
     * A value in one of the parse patterns becomes an abbreviated month, the day and 12-hour time,
     * so hour 14 with minute 5 shows as 2:05 PM. Text that no pattern accepts is shown trimmed as
     * received, and null or blank gives null.
     */
    private fun formatShiftStart(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val trimmed = raw.trim()
        // Patterns are tried in order: T-separated, then space-separated, then ISO local
        // date-time, which also accepts fractional seconds or omitted seconds. The first one that
        // parses wins.
        for (formatter in SHIFT_PARSE_FORMATS) {
            try {
                val dateTime = LocalDateTime.parse(trimmed, formatter)
                return dateTime.format(SHIFT_DISPLAY_FORMAT)
            } catch (_: DateTimeParseException) {
                // try next format
            }
        }
        return trimmed
    }

    /**
     * Resolves strings through the Application context so that error messages created on IO
     * threads stay localized.
     */
    private fun appString(id: Int): String {
        return getApplication<Application>().getString(id)
    }

    companion object {
        /**
         * Locale.US fixes the English month abbreviations and AM/PM markers regardless of the
         * device locale.
         */
        private val SHIFT_DISPLAY_FORMAT = DateTimeFormatter.ofPattern("MMM d, h:mm a", Locale.US)
        private val SHIFT_PARSE_FORMATS = listOf(
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
            DateTimeFormatter.ISO_LOCAL_DATE_TIME,
        )
    }
}
