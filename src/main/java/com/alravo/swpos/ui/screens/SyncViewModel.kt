/*
 * Runs a multi-step data sync for the screen and publishes its progress as one immutable state
 * value. startSync reads the stored credentials, builds an API client and a writable database, and
 * then hands control to SyncRunner. The runner's callbacks write the status text, the current step
 * index and the step count into the state. Each update uses copy, so a callback replaces one field
 * and keeps the rest. A failure leaves currentStepIndex at the last step that started, so the next
 * startSync resumes there.
 */
package com.alravo.swpos.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alravo.swpos.R
import com.alravo.swpos.data.ApiConfigStore
import com.alravo.swpos.data.RestaurantSettings
import com.alravo.swpos.data.SessionStore
import com.alravo.swpos.data.SwposDbHelper
import com.alravo.swpos.data.SyncRunner
import com.alravo.swpos.network.RetrofitFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Exposes the sync flow as [StateFlow] for the UI.
 * Long work runs off the main dispatcher; UI only observes [uiState]. Repeat calls are ignored
 * while a sync is running and after it has completed.
 * A retried sync resumes from the current [SyncUiState.currentStepIndex].
 */
class SyncViewModel(application: Application) : AndroidViewModel(application) {

    private val store = ApiConfigStore(application)
    private val sessionStore = SessionStore(application)
    private val dbHelper = SwposDbHelper.getInstance(application)
    private val runner = SyncRunner()

    /**
     * The starting stepCount is read from the database while the ViewModel is being built, before
     * any sync runs; onStepCount may replace it later.
     */
    private val _uiState = MutableStateFlow(SyncUiState(stepCount = readStepCount()))
    val uiState: StateFlow<SyncUiState> = _uiState.asStateFlow()

    fun startSync() {
        val s = _uiState.value
        // A completed sync is never started again by this ViewModel, but a failed one clears
        // isRunning and can be retried.
        if (s.isRunning || s.isComplete) return
        if (!_uiState.compareAndSet(s, s.copy(isRunning = true, errorMessage = null))) return

        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Missing configuration throws here so the catch below turns the localized message
                // into errorMessage.
                val subdomain =
                    store.getSubdomain() ?: throw IllegalStateException(
                        getApplication<Application>().getString(R.string.sync_missing_subdomain),
                    )
                val apiKey =
                    store.getApiKey() ?: throw IllegalStateException(
                        getApplication<Application>().getString(R.string.sync_missing_api_key),
                    )
                val api = RetrofitFactory.create(subdomain)
                val db = dbHelper.writableDatabase
                // If an earlier attempt failed during step 5, this reads 5 instead of 0, because
                // onStepStarted stored that index before the failure.
                val resumeFrom = _uiState.value.currentStepIndex
                runner.runFrom(
                    startIndex = resumeFrom,
                    api = api,
                    apiKey = apiKey,
                    db = db,
                    context = getApplication(),
                    locationId = sessionStore.getLocationId(),
                    onStepStarted = { si, label ->
                        _uiState.update { it.copy(currentStepIndex = si, currentStepLabel = label) }
                    },
                    onStepSucceeded = { done ->
                        _uiState.update { it.copy(currentStepIndex = done) }
                    },
                    onStepCount = { count ->
                        _uiState.update { it.copy(stepCount = count) }
                    },
                )
                _uiState.update {
                    it.copy(
                        isRunning = false,
                        errorMessage = null,
                        isComplete = true,
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope stops the coroutine instead of
                // showing up as a sync error.
                throw e
            } catch (e: Exception) {
                // currentStepIndex and currentStepLabel keep their last values; a missing or blank
                // exception message falls back to sync_failed.
                _uiState.update {
                    it.copy(
                        isRunning = false,
                        errorMessage =
                            e.message?.takeIf { m -> m.isNotBlank() }
                                ?: getApplication<Application>().getString(R.string.sync_failed),
                    )
                }
            }
        }
    }

    // Restaurants run 17 sync steps, other shops 11 (also the fallback if the settings can't be read).
    private fun readStepCount(): Int =
        try {
            val db = dbHelper.readableDatabase
            if (RestaurantSettings.isRestaurant(db)) SyncRunner.RESTAURANT_STEP_COUNT
            else 11
        } catch (_: Exception) {
            // Any failure while opening the database or reading the settings gives 11.
            11
        }
}
