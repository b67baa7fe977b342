/*
 * Runs a PIN login flow through four steps (employee, PIN, location, register), all held in one
 * immutable LoginUiState exposed as a StateFlow. The init block loads employees, locations and
 * registers from the local database. Employees and locations go into the state, while registers
 * stay in a private list that the location step filters. Each public handler replaces the state
 * through copy(), and a correct PIN skips the location or register choice when only one option
 * exists. finishLogin saves the session, notifies PosPushTokens and sets loginComplete, which is the
 * flag the screen observes.
 */
package com.alravo.swpos.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alravo.swpos.R
import com.alravo.swpos.data.SessionStore
import com.alravo.swpos.data.SwposDbHelper
import com.alravo.swpos.pager.PosPushTokens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Every PIN has this length. Digit entry stops accepting input at this length, and submission
 * requires exactly this many characters.
 */
private const val PIN_LENGTH = 4

class LoginViewModel(application: Application) : AndroidViewModel(application) {
    private val dbHelper = SwposDbHelper.getInstance(application)
    private val sessionStore = SessionStore(application)

    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    /**
     * Every register row loaded at startup, kept outside the UI state so selectLocation can filter
     * it by location id. The list is empty until the init load finishes.
     */
    private var allRegisters: List<RegisterRow> = emptyList()

    /**
     * Loads the three lists once, when the view model is created. The queries fill local lists
     * inside withContext(Dispatchers.IO), and the state is updated only after all three have
     * finished, so observers see the lists arrive together.
     */
    init {
        viewModelScope.launch {
            val employees = mutableListOf<EmployeeRow>()
            val locations = mutableListOf<LocationRow>()
            val registers = mutableListOf<RegisterRow>()
            withContext(Dispatchers.IO) {
                val db = dbHelper.readableDatabase
                db.rawQuery(
                    "SELECT id, username, pin, image FROM employees ORDER BY username COLLATE NOCASE",
                    null
                ).use { cursor ->
                    val idIdx = cursor.getColumnIndexOrThrow("id")
                    val nameIdx = cursor.getColumnIndexOrThrow("username")
                    val pinIdx = cursor.getColumnIndexOrThrow("pin")
                    val imageIdx = cursor.getColumnIndexOrThrow("image")
                    while (cursor.moveToNext()) {
                        employees.add(
                            EmployeeRow(
                                id = cursor.getInt(idIdx),
                                username = cursor.getString(nameIdx) ?: "",
                                hasPin = !cursor.getString(pinIdx).isNullOrBlank(),
                                image = cursor.getString(imageIdx)?.takeIf { it.isNotBlank() }
                            )
                        )
                    }
                }

                db.rawQuery(
                    "SELECT location_id, name FROM locations ORDER BY name COLLATE NOCASE",
                    null
                ).use { cursor ->
                    val idIdx = cursor.getColumnIndexOrThrow("location_id")
                    val nameIdx = cursor.getColumnIndexOrThrow("name")
                    while (cursor.moveToNext()) {
                        locations.add(
                            LocationRow(
                                locationId = cursor.getInt(idIdx),
                                name = cursor.getString(nameIdx) ?: "",
                            )
                        )
                    }
                }

                db.rawQuery(
                    "SELECT register_id, name, location_id FROM registers ORDER BY name COLLATE NOCASE",
                    null
                ).use { cursor ->
                    val idIdx = cursor.getColumnIndexOrThrow("register_id")
                    val nameIdx = cursor.getColumnIndexOrThrow("name")
                    val locIdx = cursor.getColumnIndexOrThrow("location_id")
                    while (cursor.moveToNext()) {
                        registers.add(
                            RegisterRow(
                                registerId = cursor.getInt(idIdx),
                                name = cursor.getString(nameIdx) ?: "",
                                locationId = cursor.getInt(locIdx),
                            )
                        )
                    }
                }
            }
            // Set before the state update, so the registers are already in place by the time
            // employees appear and a user can reach the location step.
            allRegisters = registers
            _uiState.update {
                it.copy(
                    employees = employees,
                    locations = locations,
                )
            }
        }
    }

    /**
     * Employees without a stored PIN are ignored and can never leave the employee step. Picking an
     * employee resets any earlier PIN input and error.
     */
    fun selectEmployee(employee: EmployeeRow) {
        if (!employee.hasPin) return
        _uiState.update {
            it.copy(
                step = LoginStep.PIN_ENTRY,
                selectedEmployee = employee,
                pinInput = "",
                pinError = null,
                expectedPinLength = PIN_LENGTH,
            )
        }
    }

    fun onPinDigit(digit: Char) {
        if (!digit.isDigit()) return
        val state = _uiState.value
        // Digits are accepted only on the PIN screen and only until PIN_LENGTH characters have
        // been typed.
        if (state.step != LoginStep.PIN_ENTRY || state.pinInput.length >= PIN_LENGTH) return
        val next = state.pinInput + digit
        _uiState.update { it.copy(pinInput = next, pinError = null) }
        // Submit automatically once the full PIN has been typed
        if (next.length >= PIN_LENGTH) {
            onPinSubmit()
        }
    }

    fun onPinClear() {
        _uiState.update { it.copy(pinInput = "", pinError = null) }
    }

    fun onPinBackspace() {
        val pin = _uiState.value.pinInput
        if (pin.isEmpty()) return
        // Removes the last typed digit. Nothing happens when the input is already empty.
        _uiState.update { it.copy(pinInput = pin.dropLast(1), pinError = null) }
    }

    /**
     * Compares the typed PIN with the stored one. On a mismatch, or when no PIN is stored, the
     * input is cleared, a localized error is shown and the step stays PIN_ENTRY. On success the
     * next step depends on the counts. With one location and one register, login finishes at once.
     * With one location and three registers, selectLocation shows the register list. With two
     * locations, the location step is shown.
     */
    fun onPinSubmit() {
        val employee = _uiState.value.selectedEmployee ?: return
        val entered = _uiState.value.pinInput
        if (entered.length != PIN_LENGTH) return

        val expected = readStoredPin(employee.id)
        // Only the stored value is trimmed, so a stored " 1234 " matches a typed "1234". The typed
        // input can only hold digits.
        if (expected == null || expected != entered) {
            _uiState.update {
                it.copy(
                    pinInput = "",
                    pinError = getApplication<Application>().getString(R.string.login_incorrect_pin),
                )
            }
            return
        }

        val locations = _uiState.value.locations
        // allRegisters.size counts every register regardless of its location.
        if (locations.size == 1 && allRegisters.size == 1) {
            finishLogin(locations.first(), allRegisters.first())
            return
        }
        if (locations.size == 1) {
            selectLocation(locations.first())
            return
        }

        _uiState.update {
            it.copy(
                step = LoginStep.LOCATION_SELECT,
                pinInput = "",
                pinError = null,
            )
        }
    }

    /**
     * Filters the registers to the chosen location, and exactly one match finishes login.
     * Otherwise, if only one register exists in total, it is used even when its location id
     * differs from the chosen location's. In every other case the filtered list is shown, and that
     * list may be empty.
     */
    fun selectLocation(location: LocationRow) {
        val registers = allRegisters.filter { it.locationId == location.locationId }
        if (registers.size == 1) {
            finishLogin(location, registers.first())
            return
        }
        if (allRegisters.size == 1) {
            finishLogin(location, allRegisters.first())
            return
        }
        _uiState.update {
            it.copy(
                step = LoginStep.REGISTER_SELECT,
                selectedLocation = location,
                registers = registers,
                selectedRegister = null,
                pinInput = "",
                pinError = null,
            )
        }
    }

    /**
     * Requires selectedLocation, which selectLocation sets before it shows the register step.
     */
    fun selectRegister(register: RegisterRow) {
        val location = _uiState.value.selectedLocation ?: return
        finishLogin(location, register)
    }

    /**
     * Moves back one screen and clears the input and error. Going back from PIN entry also drops
     * the selected employee. Nothing happens on the first step.
     */
    fun goBack() {
        when (_uiState.value.step) {
            LoginStep.PIN_ENTRY -> _uiState.update {
                it.copy(
                    step = LoginStep.EMPLOYEE_SELECT,
                    selectedEmployee = null,
                    pinInput = "",
                    pinError = null,
                    expectedPinLength = PIN_LENGTH,
                )
            }
            LoginStep.LOCATION_SELECT -> _uiState.update {
                it.copy(
                    step = LoginStep.PIN_ENTRY,
                    pinInput = "",
                    pinError = null,
                    selectedLocation = null,
                )
            }
            LoginStep.REGISTER_SELECT -> {
                // With a single location the location step was skipped, so go back to the PIN
                val skipLocation = _uiState.value.locations.size == 1
                _uiState.update {
                    it.copy(
                        step = if (skipLocation) LoginStep.PIN_ENTRY else LoginStep.LOCATION_SELECT,
                        selectedLocation = if (skipLocation) null else it.selectedLocation,
                        registers = emptyList(),
                        selectedRegister = null,
                        pinInput = "",
                        pinError = null,
                    )
                }
            }
            LoginStep.EMPLOYEE_SELECT -> Unit
        }
    }

    /**
     * Returns without saving anything when no employee is selected. The session is stored and
     * PosPushTokens is notified before loginComplete becomes true, so whatever reacts to the login
     * flag finds the session already saved.
     */
    private fun finishLogin(location: LocationRow, register: RegisterRow) {
        val employee = _uiState.value.selectedEmployee ?: return
        sessionStore.saveSession(
            employeeId = employee.id,
            employeeUsername = employee.username,
            locationId = location.locationId,
            registerId = register.registerId,
        )
        PosPushTokens.onLogin(getApplication())
        _uiState.update {
            it.copy(
                selectedLocation = location,
                selectedRegister = register,
                loginComplete = true,
                pinInput = "",
                pinError = null,
            )
        }
    }

    /**
     * Reads the PIN synchronously on the calling thread. It returns null when no row has that id
     * or the pin column is null.
     */
    private fun readStoredPin(employeeId: Int): String? {
        val db = dbHelper.readableDatabase
        db.rawQuery(
            "SELECT pin FROM employees WHERE id = ?",
            arrayOf(employeeId.toString())
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                return cursor.getString(0)?.trim()
            }
        }
        return null
    }
}
