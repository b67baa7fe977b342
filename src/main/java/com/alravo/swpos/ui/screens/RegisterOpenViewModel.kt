/*
 * Drives the screen that asks for opening amounts before a register session starts. On creation
 * and on each refresh() it reads the local tracking setting and, when online, the server's
 * register status, then either sets proceed or builds one amount field per tracked payment type.
 * The user edits fields through onAmountChange and calls submit(). submit() opens the register on
 * the server, or stores the opening locally when offline or when RegisterSessionStore.shouldQueue
 * accepts the error. All results reach the UI through a single StateFlow, and blocking database
 * and network work runs on Dispatchers.IO.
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
import com.alravo.swpos.network.RegisterOpenRequest
import com.alravo.swpos.network.RetrofitFactory
import com.alravo.swpos.util.ConnectivityHelper
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class RegisterOpenViewModel(application: Application) : AndroidViewModel(application) {
    private val dbHelper = SwposDbHelper.getInstance(application)
    private val sessionStore = SessionStore(application)
    private val apiConfigStore = ApiConfigStore(application)
    private val repository = RegisterRepository()

    /**
     * Only the ViewModel mutates this flow, always through update, so concurrent launches change
     * fields atomically instead of overwriting each other's copies.
     */
    private val _uiState = MutableStateFlow(RegisterOpenUiState())
    val uiState: StateFlow<RegisterOpenUiState> = _uiState.asStateFlow()

    init {
        // Loading starts as soon as the ViewModel is created, so the first collected state already
        // has isLoading set or is about to.
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // Clearing proceed here means a repeated refresh cannot leave a stale "go ahead" from
            // an earlier run.
            _uiState.update { it.copy(isLoading = true, errorMessage = null, proceed = false) }
            val tracking = withContext(Dispatchers.IO) { RegisterTracking.enabled(dbHelper.readableDatabase) }
            // With tracking switched off locally, the screen is skipped entirely without any
            // network call.
            if (!tracking) {
                _uiState.update { it.copy(isLoading = false, proceed = true) }
                return@launch
            }
            // An offline device never attempts the server and goes straight to the form built from
            // local data.
            if (!ConnectivityHelper.isOnline(getApplication())) {
                showOfflineOpenForm()
                return@launch
            }
            try {
                val status = withContext(Dispatchers.IO) {
                    val registerId = sessionStore.getRegisterId()
                        ?: throw IllegalStateException(appString(R.string.pos_error_missing_session))
                    val subdomain = apiConfigStore.getSubdomain()
                        ?: throw IllegalStateException(appString(R.string.sync_missing_subdomain))
                    val api = RetrofitFactory.create(subdomain)
                    val apiKey = apiConfigStore.getApiKey()
                        ?: throw IllegalStateException(appString(R.string.sync_missing_api_key))
                    // The server status is written to the local session store before the UI
                    // reacts, so the offline path later sees the newest previous closings.
                    repository.getStatus(api, apiKey, registerId).also { dto ->
                        RegisterSessionStore.applyServerStatus(dbHelper.writableDatabase, registerId, dto)
                    }
                }
                // Both flags must be explicitly true or false, and null counts as not matching;
                // for example tracking_enabled = null takes the else branch and proceeds, while
                // tracking_enabled = true with open = null shows the form.
                if (status.tracking_enabled == true && status.open != true) {
                    // Fall back to the locally configured payment types when the server sends none
                    val trackTypes = status.track_payment_types.ifEmpty {
                        withContext(Dispatchers.IO) { RegisterTracking.types(dbHelper.readableDatabase) }
                    }
                    // Each field starts at a formatted zero, and its previous value is the last
                    // closing for that code; a code missing from previous_closings gets 0.0.
                    val amounts = trackTypes.map { code ->
                        RegisterAmountField(
                            paymentType = code,
                            label = RegisterTracking.displayName(code),
                            input = formatRegisterAmount(0.0),
                            previous = status.previous_closings[code] ?: 0.0
                        )
                    }
                    _uiState.update { it.copy(isLoading = false, amounts = amounts) }
                } else {
                    _uiState.update { it.copy(isLoading = false, proceed = true) }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that clearing viewModelScope stops the coroutine
                // instead of showing an error.
                throw e
            } catch (e: Exception) {
                // The error message is shown only while still online and when shouldQueue rejects
                // the exception. Any other failure falls back to the offline form so the register
                // can still be opened.
                if (ConnectivityHelper.isOnline(getApplication()) && !RegisterSessionStore.shouldQueue(e)) {
                    _uiState.update { it.copy(isLoading = false, errorMessage = e.message.orEmpty().ifBlank { appString(R.string.register_open_failed) }) }
                } else {
                    showOfflineOpenForm()
                }
            }
        }
    }

    /**
     * A null form means there is no register id in the session, which is reported as a missing
     * session rather than as an empty form.
     */
    private suspend fun showOfflineOpenForm() {
        val offlineForm = withContext(Dispatchers.IO) { offlineOpenForm() }
        if (offlineForm == null) {
            _uiState.update { it.copy(isLoading = false, errorMessage = appString(R.string.pos_error_missing_session)) }
            return
        }
        _uiState.update {
            it.copy(
                isLoading = false,
                errorMessage = null,
                amounts = offlineForm,
                noticeMessage = appString(R.string.register_pending_sync)
            )
        }
    }

    /**
     * Returns null without a register id and an empty list when no payment types are tracked.
     * Otherwise it returns fields whose previous values come from the locally stored session.
     */
    private fun offlineOpenForm(): List<RegisterAmountField>? {
        val registerId = sessionStore.getRegisterId() ?: return null
        val db = dbHelper.readableDatabase
        val trackTypes = RegisterTracking.types(db)
        if (trackTypes.isEmpty()) return emptyList()
        val previous = RegisterSessionStore.get(db, registerId)?.previousClosings.orEmpty()
        return trackTypes.map { code ->
            RegisterAmountField(
                paymentType = code,
                label = RegisterTracking.displayName(code),
                input = formatRegisterAmount(0.0),
                previous = previous[code] ?: 0.0
            )
        }
    }

    /**
     * Every field whose paymentType matches is replaced with the raw text, unparsed. An unknown
     * type leaves the list unchanged.
     */
    fun onAmountChange(paymentType: String, value: String) {
        _uiState.update { state ->
            state.copy(
                amounts = state.amounts.map {
                    if (it.paymentType == paymentType) it.copy(input = value) else it
                }
            )
        }
    }

    fun submit() {
        val state = _uiState.value
        // Ignores taps while a submission is running or after the screen has already been cleared
        // to proceed.
        if (state.isSubmitting || state.proceed) return
        // A null result from parseRegisterAmounts stands for any unparseable field, and nothing is
        // sent.
        val amounts = parseRegisterAmounts(state.amounts)
        if (amounts == null) {
            _uiState.update { it.copy(errorMessage = appString(R.string.register_invalid_amount)) }
            return
        }
        val registerId = sessionStore.getRegisterId()
        val employeeId = sessionStore.getEmployeeId()
        if (registerId == null || employeeId == null) {
            _uiState.update { it.copy(errorMessage = appString(R.string.pos_error_missing_session)) }
            return
        }
        // The request is built before launching so that both offline branches below queue exactly
        // the amounts that were validated.
        val offlineRequest = RegisterOpenRequest(
            register_id = registerId,
            employee_id = employeeId,
            opening_amounts = amounts,
            denoms = null
        )
        viewModelScope.launch {
            _uiState.update { it.copy(isSubmitting = true, errorMessage = null) }
            if (ConnectivityHelper.isOnline(getApplication())) {
                try {
                    withContext(Dispatchers.IO) {
                        val subdomain = apiConfigStore.getSubdomain()
                            ?: throw IllegalStateException(appString(R.string.sync_missing_subdomain))
                        val api = RetrofitFactory.create(subdomain)
                        val apiKey = apiConfigStore.getApiKey()
                            ?: throw IllegalStateException(appString(R.string.sync_missing_api_key))
                        val db = dbHelper.writableDatabase
                        val salesUrl = RetrofitFactory.v1SalesUrl(subdomain)
                        // syncAll runs before the status query and inside the same try, so a
                        // failure there is handled like any other failure in this block.
                        RegisterSessionStore.syncAll(api, apiKey, db, salesUrl)
                        val status = repository.getStatus(api, apiKey, registerId)
                        // If the server already reports the register open, it is not opened again,
                        // and only the server's status is stored.
                        if (status.tracking_enabled == true && status.open == true) {
                            RegisterSessionStore.applyServerStatus(db, registerId, status)
                        } else {
                            // Store the register as open even if the response does not say so
                            val opened = repository.open(api, apiKey, registerId, employeeId, amounts, null)
                                .let { if (it.open != true) it.copy(open = true) else it }
                            RegisterSessionStore.applyServerStatus(db, registerId, opened)
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Same decision as in refresh: show the error only when still online and when
                    // the error is not one that should be queued. Otherwise the opening is saved
                    // for later sync.
                    if (ConnectivityHelper.isOnline(getApplication()) && !RegisterSessionStore.shouldQueue(e)) {
                        _uiState.update {
                            it.copy(
                                isSubmitting = false,
                                errorMessage = e.message.orEmpty().ifBlank { appString(R.string.register_open_failed) }
                            )
                        }
                        return@launch
                    }
                    withContext(Dispatchers.IO) {
                        RegisterSessionStore.saveOfflineOpen(dbHelper.writableDatabase, offlineRequest)
                    }
                }
            } else {
                withContext(Dispatchers.IO) {
                    RegisterSessionStore.saveOfflineOpen(dbHelper.writableDatabase, offlineRequest)
                }
            }
            // Reached after a successful online open or after saving offline, so the caller moves
            // on in both cases.
            _uiState.update { it.copy(isSubmitting = false, proceed = true) }
        }
    }

    /**
     * Resolves strings through the Application context, which is what lets this ViewModel build
     * user-facing messages without holding an Activity.
     */
    private fun appString(resId: Int): String = getApplication<Application>().getString(resId)
}
