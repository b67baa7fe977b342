/*
 * Keeps one row per register in register_sessions for the local shift: the open flag, shift start
 * and key, amounts, and any queued open or close request. A separate register_drawer_changes table
 * queues cash additions and subtractions. Offline actions write through writeSession and
 * addDrawerChange. applyServerStatus merges a server status snapshot into the row but keeps queued
 * requests the server has not reflected yet. syncAll replays the queue in a fixed order (opens,
 * pre-close sales and drawer changes, closes, new opens, then the rest) and returns at the first
 * transport failure, so unsent work stays queued. moneySnapshot derives the expected per-type cash
 * from the same tables, and saleBelongsToShift decides which sales count.
 */
package com.alravo.swpos.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alravo.swpos.network.RegisterCloseRequest
import com.alravo.swpos.network.RegisterDenominationDto
import com.alravo.swpos.network.RegisterOpenRequest
import com.alravo.swpos.network.RegisterStatusDto
import com.alravo.swpos.network.RetrofitFactory
import com.alravo.swpos.network.SalePaymentDto
import com.alravo.swpos.network.VswApi
import com.alravo.swpos.util.ConnectivityHelper
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.cancellation.CancellationException

/**
 * Local cash-register session: keeps a shift running offline and queues the
 * open / drawer changes / close until the server can be reached.
 */
object RegisterSessionStore {

    /**
     * One Gson instance serves every JSON column read and write. The TypeToken types below carry
     * the generic element types Gson needs to rebuild the maps and lists.
     */
    private val gson = Gson()
    private val amountMapType = object : TypeToken<Map<String, Double>>() {}.type
    private val denomListType = object : TypeToken<List<RegisterDenominationDto>>() {}.type
    private val openRequestType = object : TypeToken<RegisterOpenRequest>() {}.type
    private val closeRequestType = object : TypeToken<RegisterCloseRequest>() {}.type
    private val paymentListType = object : TypeToken<List<SalePaymentDto>>() {}.type

    /**
     * Every server call goes through this single repository instance: status, open, close and
     * drawer add/subtract.
     */
    private val repository = RegisterRepository()

    /**
     * STOP means a transport failure happened and syncAll must return at once, leaving the
     * remaining rows queued for a later run. CONTINUE covers both success and a recorded
     * server-side error.
     */
    private enum class SyncStep { CONTINUE, STOP }

    // ── Read ───────────────────────────────────────────────────────────────

    fun get(db: SQLiteDatabase, registerId: Int): RegisterSession? {
        // Only the first matching row is read. writeSession replaces rows keyed by register_id, so
        // each register is expected to have a single session row.
        db.rawQuery(
            "SELECT * FROM register_sessions WHERE register_id = ?",
            arrayOf(registerId.toString())
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            return readSession(cursor)
        }
    }

    /** True while a register open/close or a drawer change still waits for sync. */
    fun hasPendingWork(db: SQLiteDatabase, registerId: Int): Boolean {
        // Pending work is either a queued open or close on the session row, or a drawer row still
        // PENDING or FAILED. FAILED rows count because pendingDrawers keeps offering them to sync.
        val session = get(db, registerId)
        if (session != null && session.hasPendingRegisterChange) return true
        return pendingDrawerCount(db, registerId) > 0
    }

    /**
     * Reads every register's session. syncAll calls this again after each stage because syncOpen
     * and syncCloses rewrite rows in between.
     */
    private fun listSessions(db: SQLiteDatabase): List<RegisterSession> {
        db.rawQuery("SELECT * FROM register_sessions", null).use { cursor ->
            val out = mutableListOf<RegisterSession>()
            while (cursor.moveToNext()) out += readSession(cursor)
            return out
        }
    }

    /**
     * Optional columns become null when the column is missing, NULL or blank. Malformed
     * pending_open_json or pending_close_json also becomes null instead of throwing. register_id
     * and is_open must exist, and a stored register_log_id of zero or less reads back as no id.
     */
    private fun readSession(cursor: Cursor): RegisterSession {
        return RegisterSession(
            registerId = cursor.getInt(cursor.getColumnIndexOrThrow("register_id")),
            isOpen = cursor.getInt(cursor.getColumnIndexOrThrow("is_open")) != 0,
            shiftStart = cursor.optionalString("shift_start"),
            employeeIdOpen = cursor.optionalInt("employee_id_open"),
            openingAmounts = amountMap(cursor.optionalString("opening_amounts_json")),
            previousClosings = amountMap(cursor.optionalString("previous_closings_json")),
            denominations = denomList(cursor.optionalString("denominations_json")),
            pendingOpen = cursor.optionalString("pending_open_json")?.let {
                runCatching { gson.fromJson<RegisterOpenRequest>(it, openRequestType) }.getOrNull()
            },
            pendingClose = cursor.optionalString("pending_close_json")?.let {
                runCatching { gson.fromJson<RegisterCloseRequest>(it, closeRequestType) }.getOrNull()
            },
            pendingCloseAt = cursor.optionalString("pending_close_at"),
            syncError = cursor.optionalString("sync_error"),
            registerLogId = cursor.optionalInt("register_log_id")?.takeIf { it > 0 },
            shiftKey = cursor.optionalString("shift_key"),
        )
    }

    // ── Boundary helpers ────────────────────────────────────────────────────

    /**
     * Compares two local register timestamps. String compare is only valid
     * when every timestamp uses the same format, so both sides are parsed to
     * epoch millis first; falls back to string order only when either side
     * fails to parse.
     */
    private fun isOnOrAfter(candidate: String?, cutoff: String?): Boolean {
        // A missing cutoff or candidate counts as on or after. A session with no shift start
        // therefore includes every row.
        if (cutoff.isNullOrBlank() || candidate.isNullOrBlank()) return true
        val c = parseLocalEpoch(candidate)
        val b = parseLocalEpoch(cutoff)
        // Parsed values compare numerically. This orders a value with a space separator correctly
        // against one with a 'T' separator, which plain string order would not.
        if (c != null && b != null) return c >= b
        // The fallback is lexicographic. It only matches time order when both strings share the
        // same fixed-width layout.
        return candidate.compareTo(cutoff) >= 0
    }

    /**
     * Tries each pattern in turn and returns the first successful parse as epoch millis in the
     * device zone, or null when none matches. SimpleDateFormat.parse(String) does not need to
     * consume the whole text, so a value with a .SSS suffix is taken by the first pattern and its
     * milliseconds are dropped.
     */
    private fun parseLocalEpoch(raw: String): Long? {
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
        )
        for (pattern in patterns) {
            try {
                // A new formatter is built for every attempt, so no SimpleDateFormat instance is
                // shared between calls. Non-lenient mode rejects out-of-range fields such as month
                // 13.
                return SimpleDateFormat(pattern, Locale.US).apply {
                    timeZone = TimeZone.getDefault()
                    isLenient = false
                }.parse(raw)?.time
            } catch (_: Exception) {
            }
        }
        return null
    }

    /** Shift key of the open session, or null when the register is not open. */
    fun currentShiftKey(db: SQLiteDatabase, registerId: Int): String? {
        // Returns null both when no session row exists and when the stored row is closed, so
        // callers get a key only for a running shift.
        val session = get(db, registerId) ?: return null
        if (!session.isOpen) return null
        return session.shiftKey
    }

    /**
     * A sale carrying a shift key belongs to the shift with that key; a sale
     * without one is matched by created_at on or after the shift start.
     */
    fun saleBelongsToShift(
        saleShiftKey: String?,
        createdAt: String?,
        shiftKey: String?,
        shiftStart: String?,
    ): Boolean {
        // When the shift has a key, a matching sale key wins outright and a different non-blank
        // key rejects the sale even if its time falls inside the shift. Example with shift key
        // "7-1000": sale key "7-1000" gives true, "7-900" gives false, and no key falls through to
        // the timestamp check. Without a shift key, only timestamps decide.
        if (!shiftKey.isNullOrBlank()) {
            if (saleShiftKey == shiftKey) return true
            if (!saleShiftKey.isNullOrBlank()) return false
        }
        return isOnOrAfter(createdAt, shiftStart)
    }

    /**
     * Queue only when the failure is a network-level problem found anywhere in the cause chain.
     * Server rejections return false, so callers surface them instead of retrying.
     */
    fun shouldQueue(error: Throwable): Boolean = isTransportFailure(error)

    /**
     * Returns true if the cashier must open a shift before POS.
     *
     * - Tracking disabled → never blocks.
     * - No register → blocks.
     * - Online with API config: `GET register-status` is applied to the local
     *   session first; a missing or not-open session ⇒ block.
     * - Offline or on error: the stored local session decides; no session ⇒ block.
     */
    suspend fun needsOpenScreen(context: Context, registerId: Int?): Boolean {
        // Opens a writable database because applyServerStatus below may rewrite the session row.
        val db = SwposDbHelper.getInstance(context).writableDatabase
        if (!RegisterTracking.enabled(db)) return false
        // A null register id always blocks, since there is no session to check.
        val rid = registerId ?: return true

        // Offline, the stored session decides. A missing row or a closed row both block.
        if (!ConnectivityHelper.isOnline(context)) {
            val session = get(db, rid)
            return session == null || !session.isOpen
        }

        val prefs = ApiConfigStore(context)
        val subdomain = prefs.getSubdomain()
        val apiKey = prefs.getApiKey()
        // Without a subdomain and API key the server cannot be asked, so the stored session
        // decides as when offline.
        if (subdomain.isNullOrBlank() || apiKey.isNullOrBlank()) {
            val session = get(db, rid)
            return session == null || !session.isOpen
        }
        // Any failure of the status call returns straight from the catch block with the local
        // answer, so the merge below never runs on a failed call.
        val status = try {
            val api = RetrofitFactory.create(subdomain)
            repository.getStatus(api, apiKey, rid)
        } catch (_: Exception) {
            val session = get(db, rid)
            return session == null || !session.isOpen
        }
        // Merge errors are swallowed. The row is re-read afterwards, so the answer comes from
        // whatever is stored either way.
        try {
            applyServerStatus(db, rid, status)
        } catch (_: Exception) {
        }
        val session = get(db, rid)
        return session == null || !session.isOpen
    }

    // ── Server truth ───────────────────────────────────────────────────────

    /**
     * Overwrites local shift state from GET register-status, keeping queued
     * opens/closes the server has not applied yet.
     */
    fun applyServerStatus(db: SQLiteDatabase, registerId: Int, status: RegisterStatusDto) {
        val existing = get(db, registerId)
        // The server counts as open only if open is exactly true and tracking is not explicitly
        // false. A null open or tracking_enabled=false both mean closed.
        val serverOpen = status.tracking_enabled != false && (status.open == true)

        // A closed row holding both a queued open and a queued close was opened and then closed
        // offline, so its open comes before its close.
        val openBeforeClose = existing != null && !existing.isOpen &&
            existing.pendingOpen != null && existing.pendingClose != null
        // A queued open is kept while the server still reports closed, since it is not applied
        // yet. It is also kept when a close is queued too on an open row, because the open then
        // belongs to the shift after that close. Otherwise server open means the open was applied,
        // so it is dropped.
        val pendingOpen = existing?.pendingOpen?.takeIf {
            !serverOpen || (existing.pendingClose != null && !openBeforeClose)
        }
        // A queued close survives while the server is still open, or while its earlier queued
        // open is unsent. Otherwise a closed server means the close is treated as applied.
        val pendingClose = existing?.pendingClose?.takeIf { serverOpen || openBeforeClose }
        val pendingCloseAt = if (pendingClose != null) existing?.pendingCloseAt else null
        // Examples: queued open and close with server open keeps both and stays open for the new
        // shift. Only a queued close with server open keeps the close and stays closed. Nothing
        // queued simply follows the server.
        val shouldBeOpen = (pendingOpen != null && !openBeforeClose) || (pendingClose == null && serverOpen)

        // Opening amounts come first from a surviving queued open, then from the server's
        // open_amounts, then from the stored row, and default to empty.
        val openingAmounts = when {
            pendingOpen != null -> pendingOpen.opening_amounts
            serverOpen -> status.open_amounts ?: existing?.openingAmounts ?: emptyMap()
            else -> existing?.openingAmounts ?: emptyMap()
        }
        // An empty server list never erases stored previous closings or denominations. Only a
        // non-empty server value replaces them.
        val previousClosings = if (status.previous_closings.isNotEmpty()) {
            status.previous_closings
        } else {
            existing?.previousClosings ?: emptyMap()
        }
        val denominations = if (status.denominations.isNotEmpty()) {
            status.denominations
        } else {
            existing?.denominations ?: emptyList()
        }

        // A fresh shift_start only when a brand-new shift opens locally.
        val justOpenedLocally = shouldBeOpen && (existing == null || !existing.isOpen)
        // A continuing open shift keeps its stored key so sales already tagged with it still
        // match. The key format is registerId-millis, e.g. register 7 gets "7-" followed by the
        // current epoch millis.
        val shiftKey = when {
            justOpenedLocally -> newShiftKey(registerId)
            shouldBeOpen -> existing?.shiftKey ?: newShiftKey(registerId)
            else -> existing?.shiftKey
        }
        // For a shift already open locally the stored start is kept. The server's shift_start only
        // fills a missing value, and a closed row keeps its old start.
        val shiftStart = when {
            justOpenedLocally -> nowIso()
            shouldBeOpen -> existing?.shiftStart ?: status.shift_start
            else -> existing?.shiftStart
        }
        // The employee comes from the queued open first, then the server; a closed register clears
        // it.
        val employeeIdOpen = when {
            pendingOpen != null -> pendingOpen.employee_id
            serverOpen -> status.employee_id_open ?: existing?.employeeIdOpen
            else -> null
        }

        // Non-positive server ids are ignored. A shift that just opened takes only the server's id
        // and does not carry the previous shift's stored id. Otherwise the server id wins and the
        // stored id is the fallback.
        val serverRegisterLogId = status.register_log_id?.takeIf { it > 0 }
        val registerLogId = when {
            justOpenedLocally -> serverRegisterLogId
            else -> serverRegisterLogId ?: existing?.registerLogId
        }

        // The last sync error survives only while a queued open or close remains. Once nothing is
        // queued, the error is cleared.
        val syncError = if (pendingOpen != null || pendingClose != null) existing?.syncError else null

        // The whole row is rewritten, so every value above, including carried-forward ones, must
        // be passed.
        writeSession(
            db = db,
            registerId = registerId,
            isOpen = shouldBeOpen,
            shiftStart = shiftStart,
            employeeIdOpen = employeeIdOpen,
            openingAmounts = openingAmounts,
            previousClosings = previousClosings,
            denominations = denominations,
            pendingOpen = pendingOpen,
            pendingClose = pendingClose,
            pendingCloseAt = pendingCloseAt,
            syncError = syncError,
            registerLogId = registerLogId,
            shiftKey = shiftKey,
        )
    }

    // ── Offline writes ─────────────────────────────────────────────────────

    /** Opens a shift locally (offline path) and queues the open request. */
    fun saveOfflineOpen(db: SQLiteDatabase, request: RegisterOpenRequest) {
        // Opening locally starts a new key and start time and clears the log id. It keeps any
        // queued close of the previous shift so syncAll can close that one on the server first.
        val existing = get(db, request.register_id)
        writeSession(
            db = db,
            registerId = request.register_id,
            isOpen = true,
            shiftStart = nowIso(),
            employeeIdOpen = request.employee_id,
            openingAmounts = request.opening_amounts,
            previousClosings = existing?.previousClosings ?: emptyMap(),
            denominations = existing?.denominations ?: emptyList(),
            pendingOpen = request,
            pendingClose = existing?.pendingClose,
            pendingCloseAt = existing?.pendingCloseAt,
            syncError = null,
            registerLogId = null,
            shiftKey = newShiftKey(request.register_id),
        )
    }

    /**
     * Closing locally keeps the shift start, key and log id so moneySnapshot can still report the
     * closed shift. pendingCloseAt becomes the boundary that syncAll uses to hold back sales and
     * drawer rows created later.
     */
    fun saveOfflineClose(db: SQLiteDatabase, request: RegisterCloseRequest) {
        val existing = get(db, request.register_id)
        writeSession(
            db = db,
            registerId = request.register_id,
            isOpen = false,
            shiftStart = existing?.shiftStart,
            employeeIdOpen = existing?.employeeIdOpen,
            openingAmounts = existing?.openingAmounts ?: emptyMap(),
            previousClosings = existing?.previousClosings ?: emptyMap(),
            denominations = existing?.denominations ?: emptyList(),
            pendingOpen = existing?.pendingOpen,
            pendingClose = request,
            pendingCloseAt = nowIso(),
            syncError = null,
            registerLogId = existing?.registerLogId,
            shiftKey = existing?.shiftKey,
        )
    }

    /**
     * Queues a drawer add/subtract. `add = true` for add cash, `false` for
     * bring back cash.
     */
    fun addDrawerChange(
        db: SQLiteDatabase,
        registerId: Int,
        employeeId: Int,
        add: Boolean,
        paymentType: String,
        amount: Double,
        note: String?,
    ) {
        // Each change becomes its own PENDING row and is never merged with others. A blank note is
        // stored as NULL. created_at is what syncDrawers compares with a queued close to pick the
        // pass that sends it.
        db.insert(
            "register_drawer_changes",
            null,
            ContentValues().apply {
                put("register_id", registerId)
                put("employee_id", employeeId)
                put("is_add", if (add) 1 else 0)
                put("payment_type", paymentType)
                put("amount", amount)
                if (!note.isNullOrBlank()) put("note", note) else putNull("note")
                put("created_at", nowIso())
                put("sync_status", "PENDING")
                putNull("sync_error")
            },
        )
    }

    // ── Money snapshot ─────────────────────────────────────────────────────

    /**
     * Local money expectation during the shift, per payment type:
     *   closing = opening + sale payments + additions − subtractions.
     * Inputs come from local_sales + register_drawer_changes of the current shift.
     * Previous closings / denominations come from the stored session.
     */
    fun moneySnapshot(db: SQLiteDatabase, registerId: Int): RegisterMoneySnapshot? {
        // Returns null when there is no session, or when the register is closed with no queued
        // close. Between an offline close and its sync the closed shift still gets a snapshot.
        val session = get(db, registerId) ?: return null
        if (!session.isOpen && session.pendingClose == null) return null

        // Configured tracking types come first. If there are none, the keys of the opening amounts
        // and previous closings are used, and an empty result returns null.
        val types = RegisterTracking.types(db).ifEmpty {
            (session.openingAmounts.keys + session.previousClosings.keys).toList()
        }
        if (types.isEmpty()) return null

        val since = session.shiftStart
        val salePayments = sumSalePayments(db, session, types)
        // pendingOnly=false counts every drawer row since the shift start, whether synced or not,
        // because synced cash is still in the drawer.
        val (addCash, subtractCash) = sumDrawer(db, registerId, types, since, pendingOnly = false)

        // Missing entries count as zero. Example: opening cash 100, card sales 40, add 20,
        // subtract 10 gives expected closing 150 for that type.
        val opening = types.associateWith { session.openingAmounts[it] ?: 0.0 }
        val closing = types.associateWith { type ->
            val fromOpening = opening[type] ?: 0.0
            val sales = salePayments[type] ?: 0.0
            val add = addCash[type] ?: 0.0
            val subtract = subtractCash[type] ?: 0.0
            fromOpening + sales + add - subtract
        }

        return RegisterMoneySnapshot(
            types,
            session.previousClosings,
            opening,
            salePayments,
            addCash,
            subtractCash,
            closing,
            session.denominations,
        )
    }

    // ── Sync ────────────────────────────────────────────────────────────

    /**
     * Drains the offline queue in this order:
     *
     *  1. pending opens without a pending close, or queued before it
     *  2. pending sales (except those made after a queued close) + drawers
     *     created before a pending close
     *  3. pending closes
     *  4. remaining pending opens
     *  5. all remaining pending sales + drawers created after a pending close
     *
     * A transport failure stops the run.
     */
    suspend fun syncAll(
        api: VswApi,
        apiKey: String,
        db: SQLiteDatabase,
        v1SalesUrl: String,
    ) {
        // One sales-sync instance is shared by both sale passes of this run.
        val salesSync = LocalSalesRepository()

        // Sales made after a queued close belong to the next shift and wait until that close is synced.
        val sessions = listSessions(db)
        // Only registers with both a queued close and a queued open add ids here: pending sales
        // created after pendingCloseAt. A register with only a queued close lets all its sales go
        // in pass 2.
        val currentPeriodSaleIds = mutableSetOf<Long>()
        for (session in sessions) {
            if (session.pendingClose == null || session.pendingOpen == null) continue
            currentPeriodSaleIds += saleIdsAfter(db, session.registerId, session.pendingCloseAt)
        }

        // 1) Verify pending opens against server state (is-open guard).
        for (session in sessions.filter { it.pendingOpen != null && (it.pendingClose == null || !it.isOpen) }) {
            // Returning here leaves every later stage for the next run, so nothing after a lost
            // connection is attempted out of order.
            if (syncOpen(api, apiKey, db, session) == SyncStep.STOP) return
        }

        // 2) Current-shift sales + drawers (blocked only by mid-offline close).
        for (saleId in pendingSaleIds(db).filter { it !in currentPeriodSaleIds }) {
            try {
                salesSync.trySync(saleId, api, apiKey, db, v1SalesUrl)
            } catch (_: Exception) {
            }
        }
        // Sessions are re-read because pass 1 may have rewritten pendingCloseAt or dropped pending
        // opens.
        if (syncDrawers(api, apiKey, db, listSessions(db), beforeCloseOnly = true) == SyncStep.STOP) return

        // 3) Closes after their period is flushed.
        if (syncCloses(api, apiKey, db) == SyncStep.STOP) return

        // 4) New opens after the old period is closed on the server.
        for (session in listSessions(db).filter { it.pendingOpen != null }) {
            // Re-reading after the closes means a queued open whose preceding close just synced
            // now finds the server closed, so syncOpen sends it.
            if (syncOpen(api, apiKey, db, session) == SyncStep.STOP) return
        }

        // 5) Remaining sales + drawers created after a pending close.
        for (saleId in pendingSaleIds(db)) {
            try {
                salesSync.trySync(saleId, api, apiKey, db, v1SalesUrl)
            } catch (_: Exception) {
            }
        }
        // The result is ignored because no stage follows.
        syncDrawers(api, apiKey, db, listSessions(db), beforeCloseOnly = false)
    }

    private suspend fun syncOpen(
        api: VswApi,
        apiKey: String,
        db: SQLiteDatabase,
        session: RegisterSession,
    ): SyncStep {
        // The server's status is checked first, so a queued open already applied on the server is
        // not sent twice. Merging that status drops the queued open when no close is queued.
        val pending = session.pendingOpen ?: return SyncStep.CONTINUE
        return try {
            val status = repository.getStatus(api, apiKey, session.registerId)
            if (status.open == true) {
                applyServerStatus(db, session.registerId, status)
            } else {
                val after = repository.open(
                    api,
                    apiKey,
                    pending.register_id,
                    pending.employee_id,
                    pending.opening_amounts,
                    pending.denoms,
                )
                applyServerStatus(db, session.registerId, after)
            }
            SyncStep.CONTINUE
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A transport failure leaves the row untouched and stops the run. Any other error is
            // stored as sync_error, the open stays queued and later registers are still tried.
            if (isTransportFailure(error)) return SyncStep.STOP
            setSyncError(db, session.registerId, error.message)
            SyncStep.CONTINUE
        }
    }

    private suspend fun syncCloses(
        api: VswApi,
        apiKey: String,
        db: SQLiteDatabase,
    ): SyncStep {
        // The close is sent only when the server still reports the register open. If the server is
        // already closed, merging that status removes the queued close without a call. Errors are
        // recorded per register and the loop moves on.
        for (session in listSessions(db).filter { it.pendingClose != null }) {
            val pending = session.pendingClose ?: continue
            try {
                val status = repository.getStatus(api, apiKey, session.registerId)
                if (status.open == true) {
                    val after = repository.close(
                        api,
                        apiKey,
                        pending.register_id,
                        pending.employee_id,
                        pending.closing_amounts,
                        pending.notes,
                        pending.denoms,
                    )
                    applyServerStatus(db, session.registerId, after)
                } else {
                    applyServerStatus(db, session.registerId, status)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (isTransportFailure(error)) return SyncStep.STOP
                setSyncError(db, session.registerId, error.message)
            }
        }
        return SyncStep.CONTINUE
    }

    /**
     * [beforeCloseOnly] = rows of registers without a pending close, or created
     * ≤ pending_close_at; otherwise rows of registers without a pending close,
     * or rows created after pending_close_at.
     */
    private suspend fun syncDrawers(
        api: VswApi,
        apiKey: String,
        db: SQLiteDatabase,
        sessions: List<RegisterSession>,
        beforeCloseOnly: Boolean,
    ): SyncStep {
        // A register missing from sessions, or one with no queued close, maps to null and is
        // treated as having no close boundary.
        val closeAtByRegister = sessions.associate { it.registerId to it.pendingCloseAt }
        for (row in pendingDrawers(db)) {
            val pendingCloseAt = closeAtByRegister[row.registerId]
            // Compares the strings from nowIso directly. Example: a row at 10:00:00 with a close
            // queued at 10:05:00 is in the window and goes in the first pass; a row at 10:06:00
            // waits for the second pass.
            val inCloseWindow = pendingCloseAt != null && row.createdAt.compareTo(pendingCloseAt) <= 0
            // First pass: rows of registers without a queued close, or rows at or before the
            // close. Second pass: rows of registers whose close is no longer queued, or rows
            // strictly after a queued close.
            val shouldRun = if (beforeCloseOnly) {
                pendingCloseAt == null || inCloseWindow
            } else {
                pendingCloseAt == null || !inCloseWindow
            }
            if (!shouldRun) continue
            try {
                repository.addOrSubtract(
                    api,
                    apiKey,
                    row.registerId,
                    row.employeeId,
                    row.add,
                    row.paymentType,
                    row.amount,
                    row.note,
                )
                // SYNCED rows drop out of pendingDrawers and pendingDrawerCount.
                markDrawer(db, row.id, "SYNCED", null)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (isTransportFailure(error)) return SyncStep.STOP
                // FAILED rows stay in the PENDING/FAILED queue and are retried on every later run.
                markDrawer(db, row.id, "FAILED", error.message)
            }
        }
        return SyncStep.CONTINUE
    }

    // ── Persistence ────────────────────────────────────────────────────────

    private fun writeSession(
        db: SQLiteDatabase,
        registerId: Int,
        isOpen: Boolean,
        shiftStart: String?,
        employeeIdOpen: Int?,
        openingAmounts: Map<String, Double>,
        previousClosings: Map<String, Double>,
        denominations: List<RegisterDenominationDto>,
        pendingOpen: RegisterOpenRequest?,
        pendingClose: RegisterCloseRequest?,
        pendingCloseAt: String?,
        syncError: String?,
        registerLogId: Int?,
        shiftKey: String?,
    ) {
        // replace inserts or overwrites the register's row as a whole. Callers therefore pass
        // every column explicitly and carry stored values forward themselves.
        db.replace(
            "register_sessions",
            null,
            ContentValues().apply {
                put("register_id", registerId)
                put("is_open", if (isOpen) 1 else 0)
                // putText stores blank strings as NULL, so they read back as null through
                // optionalString.
                putText("shift_start", shiftStart)
                if (employeeIdOpen != null) put("employee_id_open", employeeIdOpen)
                else putNull("employee_id_open")
                // Maps and lists are always written as JSON, even when empty, and read back as
                // empty collections.
                put("opening_amounts_json", gson.toJson(openingAmounts))
                put("previous_closings_json", gson.toJson(previousClosings))
                put("denominations_json", gson.toJson(denominations))
                putText("pending_open_json", pendingOpen?.let { gson.toJson(it) })
                putText("pending_close_json", pendingClose?.let { gson.toJson(it) })
                putText("pending_close_at", pendingCloseAt)
                putText("sync_error", syncError)
                put("updated_at", nowIso())
                if (registerLogId != null) put("register_log_id", registerLogId)
                else putNull("register_log_id")
                putText("shift_key", shiftKey)
            },
        )
    }

    /**
     * Touches only sync_error and updated_at, so queued requests and shift data stay as they are.
     * A blank message is replaced by generic text so the row never looks error-free after a
     * failure.
     */
    private fun setSyncError(db: SQLiteDatabase, registerId: Int, message: String?) {
        db.update(
            "register_sessions",
            ContentValues().apply {
                putText("sync_error", if (message.isNullOrBlank()) "Could not sync the register" else message)
                put("updated_at", nowIso())
            },
            "register_id = ?",
            arrayOf(registerId.toString()),
        )
    }

    // ── Sums / queue reads ─────────────────────────────────────────────────

    /**
     * Sale payments of the session's shift, matched by the sale's shift_key
     * when present, otherwise by created_at >= shift_start.
     */
    private fun sumSalePayments(
        db: SQLiteDatabase,
        session: RegisterSession,
        types: List<String>,
    ): Map<String, Double> {
        // Reads every sale of the register, synced or not, and filters in code with
        // saleBelongsToShift. A malformed or NULL payments_json adds nothing instead of failing
        // the whole sum.
        val since = session.shiftStart
        val out = mutableMapOf<String, Double>()
        db.rawQuery(
            """
            SELECT payments_json, created_at, shift_key FROM local_sales
            WHERE register_id = ?
            """.trimIndent(),
            arrayOf(session.registerId.toString()),
        ).use { cursor ->
            val paymentsIdx = cursor.getColumnIndexOrThrow("payments_json")
            val createdIdx = cursor.getColumnIndexOrThrow("created_at")
            val shiftKeyIdx = cursor.getColumnIndexOrThrow("shift_key")
            while (cursor.moveToNext()) {
                val createdAt = cursor.getString(createdIdx)
                val saleShiftKey = if (cursor.isNull(shiftKeyIdx)) null else cursor.getString(shiftKeyIdx)
                if (!saleBelongsToShift(
                        saleShiftKey = saleShiftKey,
                        createdAt = createdAt,
                        shiftKey = session.shiftKey,
                        shiftStart = since,
                    )
                ) continue
                val payments: List<SalePaymentDto> = runCatching {
                    gson.fromJson<List<SalePaymentDto>>(cursor.getString(paymentsIdx), paymentListType)
                }.getOrNull().orEmpty()
                for (payment in payments) {
                    addAmount(out, types, payment.payment_type, payment.amount)
                }
            }
        }
        return out
    }

    /**
     * Returns (additions, subtractions) maps keyed by payment type.
     * When [pendingOnly] is true, rows already SYNCED are skipped.
     */
    private fun sumDrawer(
        db: SQLiteDatabase,
        registerId: Int,
        types: List<String>,
        since: String?,
        pendingOnly: Boolean,
    ): Pair<Map<String, Double>, Map<String, Double>> {
        // A null since includes every drawer row of the register, since isOnOrAfter treats a
        // missing cutoff as on or after.
        val add = mutableMapOf<String, Double>()
        val subtract = mutableMapOf<String, Double>()
        db.rawQuery(
            """
            SELECT is_add, payment_type, amount, created_at, sync_status
            FROM register_drawer_changes
            WHERE register_id = ?
            """.trimIndent(),
            arrayOf(registerId.toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val status = cursor.getString(cursor.getColumnIndexOrThrow("sync_status"))
                if (pendingOnly && status == "SYNCED") continue
                val createdAt = cursor.getString(cursor.getColumnIndexOrThrow("created_at"))
                if (!isOnOrAfter(createdAt, since)) continue
                val isAdd = cursor.getInt(cursor.getColumnIndexOrThrow("is_add")) != 0
                // A NULL payment type is summed under the empty string.
                val type = cursor.getString(cursor.getColumnIndexOrThrow("payment_type")).orEmpty()
                val amount = cursor.getDouble(cursor.getColumnIndexOrThrow("amount"))
                val bucket = if (isAdd) add else subtract
                addAmount(bucket, types, type, amount)
            }
        }
        return add to subtract
    }

    /**
     * Counts PENDING and FAILED rows for one register; an empty result reads as 0.
     */
    private fun pendingDrawerCount(db: SQLiteDatabase, registerId: Int): Int {
        db.rawQuery(
            """
            SELECT COUNT(*) FROM register_drawer_changes
            WHERE register_id = ? AND sync_status IN (?, ?)
            """.trimIndent(),
            arrayOf(registerId.toString(), "PENDING", "FAILED"),
        ).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }

    /**
     * The raw type is renamed to the configured spelling ignoring case, e.g. types ["Cash"] with
     * raw "cash" adds to "Cash". Unknown types are still summed under their raw name.
     */
    private fun addAmount(into: MutableMap<String, Double>, types: List<String>, rawType: String, amount: Double) {
        val normalized = types.firstOrNull { it.equals(rawType, ignoreCase = true) } ?: rawType
        into[normalized] = (into[normalized] ?: 0.0) + amount
    }

    /**
     * One queued drawer change as syncDrawers replays it. createdAt is never null here, which
     * keeps the string comparison with pendingCloseAt safe.
     */
    private data class DrawerRow(
        val id: Long,
        val registerId: Int,
        val employeeId: Int,
        val add: Boolean,
        val paymentType: String,
        val amount: Double,
        val note: String?,
        val createdAt: String,
    )

    /** Pending + failed drawer rows, oldest first. */
    private fun pendingDrawers(db: SQLiteDatabase): List<DrawerRow> {
        /**
         * Ordered by id, so replay follows insertion order across all registers. A NULL payment
         * type or created_at becomes an empty string.
         */
        db.rawQuery(
            """
            SELECT id, register_id, employee_id, is_add, payment_type, amount, note, created_at
            FROM register_drawer_changes
            WHERE sync_status IN (?, ?)
            ORDER BY id ASC
            """.trimIndent(),
            arrayOf("PENDING", "FAILED"),
        ).use { cursor ->
            val out = mutableListOf<DrawerRow>()
            while (cursor.moveToNext()) {
                out += DrawerRow(
                    id = cursor.getLong(0),
                    registerId = cursor.getInt(1),
                    employeeId = cursor.getInt(2),
                    add = cursor.getInt(3) != 0,
                    paymentType = cursor.getString(4).orEmpty(),
                    amount = cursor.getDouble(5),
                    note = if (cursor.isNull(6)) null else cursor.getString(6),
                    createdAt = cursor.getString(7).orEmpty(),
                )
            }
            return out
        }
    }

    /**
     * Only the status and error change. A null or blank error is stored as NULL, which clears the
     * previous error on success.
     */
    private fun markDrawer(db: SQLiteDatabase, id: Long, status: String, error: String?) {
        db.update(
            "register_drawer_changes",
            ContentValues().apply {
                put("sync_status", status)
                putText("sync_error", error)
            },
            "id = ?",
            arrayOf(id.toString()),
        )
    }

    /**
     * Covers PENDING and FAILED sales of every register, oldest id first. FAILED sales are retried
     * on each run.
     */
    private fun pendingSaleIds(db: SQLiteDatabase): List<Long> {
        db.rawQuery(
            """
            SELECT id FROM local_sales
            WHERE sync_status IN (?, ?)
            ORDER BY id ASC
            """.trimIndent(),
            arrayOf("PENDING", "FAILED"),
        ).use { cursor ->
            val out = mutableListOf<Long>()
            while (cursor.moveToNext()) out.add(cursor.getLong(0))
            return out
        }
    }

    /**
     * A blank cutoff yields nothing. Otherwise a sale is kept only when its created_at string is
     * strictly greater than the cutoff, and rows with NULL created_at are skipped.
     */
    private fun saleIdsAfter(db: SQLiteDatabase, registerId: Int, cutoff: String?): Set<Long> {
        if (cutoff.isNullOrBlank()) return emptySet()
        db.rawQuery(
            """
            SELECT id, created_at FROM local_sales
            WHERE register_id = ? AND sync_status IN (?, ?)
            """.trimIndent(),
            arrayOf(registerId.toString(), "PENDING", "FAILED"),
        ).use { cursor ->
            val ids = mutableSetOf<Long>()
            while (cursor.moveToNext()) {
                val createdAt = cursor.getString(1) ?: continue
                if (createdAt.compareTo(cutoff) <= 0) continue
                ids.add(cursor.getLong(0))
            }
            return ids
        }
    }

    /** ISO "yyyy-MM-dd'T'HH:mm:ss" in device zone. */
    private fun nowIso(): String {
        // Fixed-width second precision in the device zone, so string order matches time order for
        // values from this method. Two calls in the same second return equal strings.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        format.timeZone = TimeZone.getDefault()
        return format.format(Date())
    }

    /**
     * Millisecond time makes successive keys of one register differ unless two are made in the
     * same millisecond.
     */
    private fun newShiftKey(registerId: Int): String =
        "$registerId-${System.currentTimeMillis()}"

    /**
     * Blank or malformed JSON yields an empty map rather than an exception.
     */
    private fun amountMap(json: String?): Map<String, Double> {
        if (json.isNullOrBlank()) return emptyMap()
        return runCatching { gson.fromJson<Map<String, Double>>(json, amountMapType) }
            .getOrNull() ?: emptyMap()
    }

    /**
     * Blank or malformed JSON yields an empty list rather than an exception.
     */
    private fun denomList(json: String?): List<RegisterDenominationDto> {
        if (json.isNullOrBlank()) return emptyList()
        return runCatching { gson.fromJson<List<RegisterDenominationDto>>(json, denomListType) }
            .getOrNull() ?: emptyList()
    }

    private fun isTransportFailure(error: Throwable): Boolean {
        var current: Throwable? = error
        // Walks the cause chain, so a wrapper around a ConnectException still counts. Class-name
        // matching also catches library types such as SSLHandshakeException. Errors with no such
        // cause, like HTTP failures, return false.
        while (current != null) {
            if (current is UnknownHostException ||
                current is SocketTimeoutException ||
                current is ConnectException ||
                current is SocketException
            ) return true
            val name = current.javaClass.name
            if (name.contains("UnknownHost", ignoreCase = true) ||
                name.contains("ConnectException", ignoreCase = true) ||
                name.contains("SocketTimeout", ignoreCase = true) ||
                name.contains("SSLHandshake", ignoreCase = true)
            ) return true
            current = current.cause
        }
        return false
    }

    private fun ContentValues.putText(key: String, value: String?) {
        // Blank strings count as absent and are stored as NULL.
        if (value.isNullOrBlank()) putNull(key) else put(key, value)
    }

    private fun Cursor.optionalString(column: String): String? {
        val index = getColumnIndex(column)
        // A missing column, NULL or blank text all read as null. Callers never see an empty string
        // from this helper.
        return if (index < 0 || isNull(index)) null else getString(index)?.takeIf { it.isNotBlank() }
    }

    private fun Cursor.optionalInt(column: String): Int? {
        val index = getColumnIndex(column)
        // A missing column or NULL reads as null. Callers decide whether zero counts as a real
        // value.
        return if (index < 0 || isNull(index)) null else getInt(index)
    }
}
