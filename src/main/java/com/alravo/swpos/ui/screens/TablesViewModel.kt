/*
 * Loads the restaurant's tables and floors from a REST service whose host is built from the stored
 * subdomain, and publishes them with selection and error state through a single StateFlow.
 * Construction triggers the first load. loadTables marks the state as loading, runs fetchTables on
 * the IO dispatcher, and then merges the result into the current state. Every failure path becomes
 * a localized error message in the state and is never thrown to the UI. Floor and table selections
 * change only the state and never trigger a reload.
 */
package com.alravo.swpos.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.alravo.swpos.R
import com.alravo.swpos.data.ApiConfigStore
import com.alravo.swpos.network.RestaurantRetrofit
import com.alravo.swpos.network.RestaurantTableDto
import com.alravo.swpos.network.VswGson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TablesViewModel(application: Application) : AndroidViewModel(application) {

    private val configStore = ApiConfigStore(application)

    private val _uiState = MutableStateFlow(TablesUiState())
    val uiState: StateFlow<TablesUiState> = _uiState.asStateFlow()

    init {
        loadTables()
    }

    fun loadTables() {
        viewModelScope.launch {
            // Clearing the previous error here means a retry that succeeds does not keep showing
            // the old message.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            val loaded = withContext(Dispatchers.IO) { fetchTables() }
            // The merge reads the state as it is after the fetch, so a floor picked while loading
            // is kept if it still exists. selectedTableUuid is left untouched.
            _uiState.update { current ->
                // Keep the selected floor only if it is still present
                val validFloor = loaded.floors.find { it.uuid == current.selectedFloorUuid }
                current.copy(
                    isLoading = false,
                    tables = loaded.tables,
                    floors = loaded.floors,
                    selectedFloorUuid = validFloor?.uuid,
                    errorMessage = loaded.errorMessage
                )
            }
        }
    }

    fun onFloorSelected(floorUuid: String?) {
        _uiState.update { it.copy(selectedFloorUuid = floorUuid) }
    }

    fun onTableSelected(tableUuid: String?) {
        _uiState.update {
            // A null or blank id both clear the selection, so "  " becomes null.
            it.copy(
                selectedTableUuid = tableUuid?.takeIf { uuid -> uuid.isNotBlank() }
            )
        }
    }

    /**
     * Defaults let the failure paths set only errorMessage and leave both lists empty.
     */
    private data class LoadedTables(
        val tables: List<RestaurantTable> = emptyList(),
        val floors: List<RestaurantFloor> = emptyList(),
        val errorMessage: String? = null
    )

    private suspend fun fetchTables(): LoadedTables {
        val app = getApplication<Application>()
        val subdomain = configStore.getSubdomain()?.trim()
        /**
         * A missing or blank subdomain returns the configuration message with no network call.
         */
        if (subdomain.isNullOrBlank()) {
            return LoadedTables(
                errorMessage = app.getString(R.string.tables_missing_config)
            )
        }
        return try {
            val api = RestaurantRetrofit.create(subdomain)
            val response = api.getTables("YOUR_RESTAURANT_API_KEY")
            // For a non-2xx response, the server's own message is preferred, and the generic
            // load-failed text is the fallback.
            if (!response.isSuccessful) {
                val msg = response.errorBody()?.string()?.let { messageFromBody(it) }
                    ?: app.getString(R.string.tables_load_failed)
                return LoadedTables(errorMessage = msg)
            }
            val body = response.body()
            // A null body yields empty lists with no error.
            val tables = body?.tables.orEmpty().map { it.toTable() }
            val floors = body?.floors.orEmpty().mapNotNull { f ->
                val uuid = f.uuid.trim()
                // Floors with a blank uuid are dropped. A blank name falls back to the uuid, so
                // name "  " with uuid "f1" gives name "f1".
                if (uuid.isEmpty()) {
                    null
                } else {
                    RestaurantFloor(uuid = uuid, name = f.name?.trim().orEmpty().ifBlank { uuid })
                }
            }
            LoadedTables(tables = tables, floors = floors, errorMessage = null)
        } catch (e: Exception) {
            LoadedTables(
                errorMessage = app.getString(R.string.tables_load_failed)
            )
        }
    }

    private fun messageFromBody(raw: String): String {
        val app = getApplication<Application>()
        // Only a primitive "message" field is accepted. {"message":"Bad key"} gives "Bad key",
        // while malformed JSON or {"message":{}} falls back to the generic text.
        val parsed = runCatching {
            VswGson.instance.fromJson(raw, JsonObject::class.java)?.get("message")?.takeIf { it.isJsonPrimitive }?.asString
        }.getOrNull()
        return parsed?.takeIf { it.isNotBlank() } ?: app.getString(R.string.tables_load_failed)
    }

    private fun RestaurantTableDto.toTable(): RestaurantTable {
        // The table uuid is used as received and is not trimmed, unlike floor uuids.
        val id = uuid
        val nombre = name?.trim().orEmpty().ifBlank { uuid }
        // Negative seat counts are clamped to zero, so -2 becomes 0.
        val asientos = total_seates.coerceAtLeast(0)
        return RestaurantTable(
            uuid = id,
            name = nombre,
            seats = asientos,
            floorUuid = floor_uuid?.takeIf { it.isNotBlank() },
            floorName = floor_name?.trim()?.takeIf { it.isNotEmpty() },
            locationName = location_name?.trim()?.takeIf { it.isNotEmpty() },
        )
    }
}
