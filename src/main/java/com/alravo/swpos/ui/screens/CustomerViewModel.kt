/*
 * Backs the customer screen: it keeps one CustomerUiState in a StateFlow and moves it between
 * browsing search results and a create or edit form. Reads and writes go to the local SQLite
 * customers table through LocalCustomerRepository on the IO dispatcher, and results come back into
 * the state on the main scope. A saved change is queued locally first, and a best-effort upload
 * follows when an API subdomain and key are set. In edit mode, a manual resync pushes every
 * pending change for the person and reloads the row and its sync origin. Each async result is
 * checked against the current state before it is applied, so late results for a customer or query
 * that is no longer shown are dropped.
 */
package com.alravo.swpos.ui.screens

import android.app.Application
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alravo.swpos.R
import com.alravo.swpos.data.ApiConfigStore
import com.alravo.swpos.data.CustomerOrigin
import com.alravo.swpos.data.LocalCustomerRepository
import com.alravo.swpos.data.SessionStore
import com.alravo.swpos.data.SwposDbHelper
import com.alravo.swpos.network.RetrofitFactory
import com.alravo.swpos.pricing.PriceRuleStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class CustomerViewModel(application: Application) : AndroidViewModel(application) {
    private val dbHelper = SwposDbHelper.getInstance(application)
    private val repository = LocalCustomerRepository()
    private val apiConfigStore = ApiConfigStore(application)
    private val sessionStore = SessionStore(application)

    private val _uiState = MutableStateFlow(CustomerUiState())
    val uiState: StateFlow<CustomerUiState> = _uiState.asStateFlow()

    /**
     * Runs the search once with the initial query so the list has rows before the user types.
     */
    init {
        refreshSearch(_uiState.value.searchQuery)
    }

    /**
     * The query must be stored before the search starts, because refreshSearch discards results
     * whose query no longer matches the state.
     */
    fun onSearchQueryChange(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
        refreshSearch(query)
    }

    fun startNewCustomer() {
        _uiState.update {
            it.copy(
                selectedCustomer = null,
                formFirstName = "",
                formPhoneNumber = "",
                formAddress1 = "",
                formError = null,
                isEditMode = false,
                isCreating = true,
                activity = null,
            )
        }
    }

    /**
     * The activity starts with loaded false, so resyncSelectedCustomer refuses to run until the
     * origin below has arrived. The first-name field falls back to the full name when the row has
     * no first name.
     */
    fun startEditCustomer(customer: CustomerRow) {
        _uiState.update {
            it.copy(
                selectedCustomer = customer,
                formFirstName = customer.firstName.ifBlank { customer.fullName },
                formPhoneNumber = customer.phoneNumber,
                formAddress1 = customer.address1,
                formError = null,
                isEditMode = true,
                isCreating = false,
                activity = CustomerActivity(needsSync = customer.isPendingSync),
            )
        }
        viewModelScope.launch {
            val origin = withContext(Dispatchers.IO) {
                repository.loadCustomerOrigin(dbHelper.readableDatabase, customer.personId)
            }
            // The origin is applied only if the same person is still being edited and no sync is
            // running. For example, if the user opens A and then B before A's origin loads, A's
            // result is dropped.
            _uiState.update { state ->
                val selected = state.selectedCustomer ?: return@update state
                if (state.isEditMode && selected.personId == customer.personId &&
                    state.activity?.isSyncing != true
                ) {
                    state.copy(activity = origin.toActivity())
                } else {
                    state
                }
            }
        }
    }

    fun resyncSelectedCustomer() {
        val state = _uiState.value
        val customer = state.selectedCustomer ?: return
        val activity = state.activity
        // A resync needs a loaded activity that needs a sync and is not already syncing. This also
        // makes repeated taps harmless.
        if (!state.isEditMode || activity == null || !activity.loaded || activity.isSyncing || !activity.needsSync) {
            return
        }
        val personId = customer.personId
        // The string is resolved here and passed in, so syncAndReload does not need the
        // Application.
        val unavailableMessage = getApplication<Application>()
            .getString(R.string.customer_sync_unavailable)
        // Setting isSyncing first blocks a second resync and stops a late origin load in
        // startEditCustomer from overwriting this state.
        _uiState.update {
            it.copy(
                activity = it.activity?.copy(
                    isSyncing = true,
                    syncError = null,
                ),
            )
        }
        viewModelScope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    syncAndReload(personId, unavailableMessage)
                }
            }
            _uiState.update { current ->
                // The sync may have resolved the customer to a different person id.
                val reloadedId = result.getOrNull()?.first?.personId
                // The result still counts as current if the selection is either the old id or the
                // id the sync resolved to.
                val stillSelected = current.selectedCustomer?.personId == personId ||
                    (reloadedId != null && current.selectedCustomer?.personId == reloadedId)
                if (!current.isEditMode || !stillSelected) {
                    return@update current
                }
                // On failure, needsSync stays true. The shown error is the exception message, or
                // the exception's simple class name when the message is null or blank.
                result.fold(
                    onSuccess = { (customerRow, origin) ->
                        current.copy(
                            selectedCustomer = customerRow ?: current.selectedCustomer,
                            activity = origin.toActivity(),
                        )
                    },
                    onFailure = { error ->
                        current.copy(
                            activity = current.activity?.copy(
                                needsSync = true,
                                syncError = error.message?.ifBlank { null }
                                    ?: error.javaClass.simpleName,
                                isSyncing = false,
                            ),
                        )
                    },
                )
            }
            // The list is refreshed even on failure, because pending flags or the row itself may
            // have changed.
            refreshSearch(_uiState.value.searchQuery)
        }
    }

    /**
     * Only the first name is validated, so only this field clears formError.
     */
    fun onFormFirstNameChange(value: String) {
        _uiState.update { it.copy(formFirstName = value, formError = null) }
    }

    fun onFormPhoneNumberChange(value: String) {
        _uiState.update { it.copy(formPhoneNumber = value) }
    }

    fun onFormAddress1Change(value: String) {
        _uiState.update { it.copy(formAddress1 = value) }
    }

    /**
     * Works from a snapshot of the state taken at call time. Blank phone and address values are
     * stored as null rather than empty strings.
     */
    fun saveCustomer() {
        val state = _uiState.value
        val firstName = state.formFirstName.trim()
        if (firstName.isBlank()) {
            _uiState.update {
                it.copy(
                    formError = getApplication<Application>()
                        .getString(R.string.customer_first_name_required),
                )
            }
            return
        }
        val phoneNumber = state.formPhoneNumber.trim().ifBlank { null }
        val address1 = state.formAddress1.trim().ifBlank { null }

        viewModelScope.launch {
            val savedPersonId = withContext(Dispatchers.IO) {
                val db = dbHelper.writableDatabase
                if (state.isEditMode) {
                    // In edit mode with no selected customer, nothing is written, and the null
                    // result skips all follow-up work.
                    val customer = state.selectedCustomer ?: return@withContext null
                    repository.insertLocalUpdate(
                        db,
                        customer.personId,
                        firstName = firstName,
                        phoneNumber = phoneNumber,
                        address1 = address1,
                    )
                    customer.personId
                } else {
                    // The result of the create becomes savedPersonId. If it is null, the screen
                    // stays on the form.
                    repository.insertLocalCreate(
                        db,
                        firstName = firstName,
                        phoneNumber = phoneNumber,
                        address1 = address1,
                        employeeUsername = sessionStore.getEmployeeUsername(),
                        createdFrom = "customers",
                    )
                }
            }

            if (savedPersonId != null) {
                val savedSearchQuery = _uiState.value.searchQuery
                returnToBrowse()
                refreshSearch(savedSearchQuery)
                // Upload is best-effort: it is skipped when the subdomain, the key or a pending
                // change is missing. Only the latest pending change for the person is sent here,
                // and the list is refreshed afterwards so its status reflects the outcome.
                launch(Dispatchers.IO) {
                    val baseUrl = apiConfigStore.getSubdomain() ?: return@launch
                    val apiKey = apiConfigStore.getApiKey() ?: return@launch
                    val db = dbHelper.writableDatabase
                    val changeId = repository.latestPendingChangeId(db, savedPersonId)
                        ?: return@launch
                    val api = RetrofitFactory.create(baseUrl)
                    repository.trySyncChange(changeId, api, apiKey, db)
                    refreshSearch(_uiState.value.searchQuery)
                }
            }
        }
    }

    fun cancelForm() {
        returnToBrowse()
    }

    /**
     * The search query and results are kept, so the user returns to the same list.
     */
    private fun returnToBrowse() {
        _uiState.update {
            it.copy(
                selectedCustomer = null,
                isEditMode = false,
                isCreating = false,
                formFirstName = "",
                formPhoneNumber = "",
                formAddress1 = "",
                formError = null,
                activity = null,
            )
        }
    }

    /**
     * A result is applied only if the raw, untrimmed query still matches. For example, if the user
     * types "jo" and then "joh", late results for "jo" are discarded.
     */
    private fun refreshSearch(query: String) {
        viewModelScope.launch {
            val results = withContext(Dispatchers.IO) {
                searchCustomers(query.trim())
            }
            if (_uiState.value.searchQuery == query) {
                _uiState.update { it.copy(searchResults = results) }
            }
        }
    }

    private fun searchCustomers(query: String): List<CustomerRow> {
        // A blank query has no WHERE clause and lists the first SEARCH_LIMIT customers by name. A
        // query of 50% becomes the pattern %50\%%, so the percent sign is matched literally.
        val (where, args) = if (query.isBlank()) {
            "" to emptyArray<String>()
        } else {
            val pattern = "%${escapeLike(query)}%"
            """
            WHERE first_name LIKE ? ESCAPE '\'
               OR full_name LIKE ? ESCAPE '\'
               OR phone_number LIKE ? ESCAPE '\'
            """.trimIndent() to arrayOf(pattern, pattern, pattern)
        }
        return queryCustomers(where, args, SEARCH_LIMIT)
    }

    private fun loadCustomerById(personId: Int): CustomerRow? {
        return queryCustomers(
            where = "WHERE person_id = ?",
            args = arrayOf(personId.toString()),
            limit = 1,
        ).firstOrNull()
    }

    /**
     * Pending changes are tried in order, and only when both the subdomain and the key are
     * non-blank. Syncing can move the customer to another person id, so the id is resolved from
     * the last pending change, or from the original id when there were none.
     */
    private suspend fun syncAndReload(
        personId: Int,
        unavailableMessage: String,
    ): Pair<CustomerRow?, CustomerOrigin> {
        val db = dbHelper.writableDatabase
        val baseUrl = apiConfigStore.getSubdomain()
        val apiKey = apiConfigStore.getApiKey()
        val pendingChangeIds = repository.pendingChangeIdsForPerson(db, personId)
        if (!baseUrl.isNullOrBlank() && !apiKey.isNullOrBlank()) {
            val api = RetrofitFactory.create(baseUrl)
            for (changeId in pendingChangeIds) {
                repository.trySyncChange(changeId, api, apiKey, db)
            }
        }
        val resolvedPersonId = repository.personIdForChange(db, pendingChangeIds.lastOrNull()) ?: personId
        var origin = repository.loadCustomerOrigin(db, resolvedPersonId)
        // The unavailable message is attached only when configuration is missing and the origin
        // needs a sync but carries no error of its own.
        if (baseUrl.isNullOrBlank() || apiKey.isNullOrBlank()) {
            if (origin.needsSync && origin.syncError.isNullOrBlank()) {
                origin = origin.copy(syncError = unavailableMessage)
            }
        }
        return loadCustomerById(resolvedPersonId) to origin
    }

    /**
     * loaded is always true here, which is what lets resyncSelectedCustomer proceed afterwards.
     */
    private fun CustomerOrigin.toActivity(isSyncing: Boolean = false): CustomerActivity {
        return CustomerActivity(
            loaded = true,
            needsSync = needsSync,
            lastSyncedAt = lastSyncedAt,
            syncError = syncError,
            createdBy = createdBy,
            createdFrom = createdFrom,
            isSyncing = isSyncing,
        )
    }

    /**
     * The where clause and limit are put into the SQL text, while user values are bound only
     * through args. Pricing rule names are loaded once per query, not once per row.
     */
    private fun queryCustomers(where: String, args: Array<String>, limit: Int): List<CustomerRow> {
        val db = dbHelper.readableDatabase
        val ruleNamesByGroupId = fixedAmountRuleNames(db)
        db.rawQuery(
            """
            SELECT person_id, first_name, full_name, phone_number, address_1, balance, points,
                   group_id, group_name
            FROM customers
            $where
            ORDER BY full_name COLLATE NOCASE
            LIMIT $limit
        """.trimIndent(),
            args,
        ).use { cursor ->
            val results = mutableListOf<CustomerRow>()
            val personIdCol = cursor.getColumnIndexOrThrow("person_id")
            val firstNameCol = cursor.getColumnIndexOrThrow("first_name")
            val fullNameCol = cursor.getColumnIndexOrThrow("full_name")
            val phoneCol = cursor.getColumnIndexOrThrow("phone_number")
            val address1Col = cursor.getColumnIndexOrThrow("address_1")
            val balanceCol = cursor.getColumnIndexOrThrow("balance")
            val pointsCol = cursor.getColumnIndexOrThrow("points")
            while (cursor.moveToNext()) {
                // A missing, NULL or non-positive group id becomes null, which also leaves
                // groupPriceRuleName empty.
                val groupId = cursor.positiveGroupId("group_id")
                results += CustomerRow(
                    personId = cursor.getInt(personIdCol),
                    firstName = cursor.getString(firstNameCol).orEmpty(),
                    fullName = cursor.getString(fullNameCol).orEmpty(),
                    phoneNumber = cursor.getString(phoneCol).orEmpty(),
                    address1 = cursor.getString(address1Col).orEmpty(),
                    balance = cursor.getDouble(balanceCol),
                    points = cursor.getInt(pointsCol),
                    groupId = groupId,
                    groupName = cursor.optionalText("group_name"),
                    groupPriceRuleName = groupId?.let { ruleNamesByGroupId[it] }.orEmpty(),
                )
            }
            return results
        }
    }

    /**
     * Maps each customer group to the name of a fixed_amount rule. Rules are applied in ascending
     * id order, so later rules overwrite earlier ones. If rules 3 and 7 both list group 2, rule
     * 7's name wins, and a blank name shows as "#7".
     */
    private fun fixedAmountRuleNames(db: SQLiteDatabase): Map<Int, String> {
        val map = mutableMapOf<Int, String>()
        PriceRuleStore.loadRules(db)
            .filter { it.type.trim().equals("fixed_amount", ignoreCase = true) }
            .sortedBy { it.id }
            .forEach { rule ->
                val name = rule.name.ifBlank { "#${rule.id}" }
                rule.customerGroupIds.forEach { groupId -> map[groupId.toInt()] = name }
            }
        return map
    }

    /**
     * The backslash must be escaped first; otherwise the backslashes added for % and _ would be
     * doubled. For example, a_b becomes a\_b, which matches the ESCAPE '\' clause in
     * searchCustomers.
     */
    private fun escapeLike(raw: String): String {
        return raw
            .replace("\\", "\\\\")
            .replace("%", "\\%")
            .replace("_", "\\_")
    }

    /**
     * Returns null when the column is absent or NULL, or when its value is zero or negative.
     */
    private fun Cursor.positiveGroupId(columnName: String): Int? {
        val idx = getColumnIndex(columnName)
        if (idx < 0 || isNull(idx)) return null
        return getInt(idx).takeIf { it > 0 }
    }

    /**
     * An absent or NULL column reads as an empty string, never null.
     */
    private fun Cursor.optionalText(columnName: String): String {
        val idx = getColumnIndex(columnName)
        if (idx < 0 || isNull(idx)) return ""
        return getString(idx).orEmpty()
    }

    private companion object {
        /** Maximum number of rows returned by a customer search. */
        const val SEARCH_LIMIT = 100
    }
}
