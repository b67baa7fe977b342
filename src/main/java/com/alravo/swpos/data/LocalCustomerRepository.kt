/*
 * Keeps a local SQLite copy of customers that can be created and edited offline and later pushed
 * to VswApi. Each local create or edit writes the customers row and appends a PENDING row to
 * local_customer_changes in one transaction. A sync pass sends each queued change to trySyncChange
 * in ascending id order, so a CREATE reaches the server before any later update to the same
 * customer. A successful create swaps the negative temporary person_id for the server one, both in
 * customers and in still-queued changes. A failure only marks the change FAILED, which keeps it in
 * the pending queries for a retry, and loadCustomerOrigin reads the same log back to report origin
 * and sync state.
 */
package com.alravo.swpos.data

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.google.gson.Gson
import com.alravo.swpos.network.ApiErrorBody
import com.alravo.swpos.network.CustomerDto
import com.alravo.swpos.network.CustomerWriteRequest
import com.alravo.swpos.network.VswApi
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.cancellation.CancellationException

/**
 * Holds no database handle; every method works on the SQLiteDatabase it is given, and the only
 * state is the Gson used to read error bodies.
 */
class LocalCustomerRepository {

    private val gson = Gson()

    // Customers created offline get negative ids until the server assigns a real one.
    fun nextTempPersonId(db: SQLiteDatabase): Int {
        db.rawQuery("SELECT MIN(person_id) FROM customers", null).use { c ->
            val minId = if (c.moveToFirst() && !c.isNull(0)) c.getInt(0) else 0
            // With stored ids 12, -1 and -3 the minimum is -3 and the result is -4; with only
            // positive ids or an empty table the minimum is clamped to 0 and the result is -1.
            return minOf(minId, 0) - 1
        }
    }

    fun insertLocalCreate(
        db: SQLiteDatabase,
        firstName: String,
        phoneNumber: String?,
        address1: String?,
        employeeUsername: String?,
        createdFrom: String,
    ): Int {
        // The same value becomes the customers key and the CREATE change's target_person_id, which
        // is how syncCreate later finds the row to replace.
        val personId = nextTempPersonId(db)
        db.beginTransaction()
        try {
            val customer = ContentValues().apply {
                put("person_id", personId)
                put("balance", 0.0)
                put("points", 0)
                put("first_name", firstName)
                // full_name starts equal to first_name, and resolvedFullName treats a full name
                // equal to the first name as unset, so a later first-name edit also replaces it.
                put("full_name", firstName)
                putNullableText("phone_number", phoneNumber)
                putNullableText("address_1", address1)
            }
            db.insert("customers", null, customer)
            // The username is trimmed and a blank one is stored as NULL; a new customer carries no
            // group.
            db.insert(
                "local_customer_changes",
                null,
                changeValues(
                    "CREATE",
                    personId,
                    firstName,
                    firstName,
                    phoneNumber,
                    address1,
                    groupId = null,
                    employeeUsername = employeeUsername?.trim()?.takeIf { it.isNotEmpty() },
                    createdFrom = createdFrom,
                ),
            )
            // If an exception escapes before this line, endTransaction rolls back both inserts, so
            // a customer row never exists without its CREATE change.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return personId
    }

    fun insertLocalUpdate(
        db: SQLiteDatabase,
        personId: Int,
        firstName: String,
        phoneNumber: String?,
        address1: String?,
    ) {
        // Read outside the transaction; for a missing row this is null, the full name falls back
        // to the new first name and the group is null.
        val old = loadCustomerIdentity(db, personId)
        val mergedFullName = resolvedFullName(old, firstName)
        db.beginTransaction()
        try {
            val values = ContentValues().apply {
                put("first_name", firstName)
                put("full_name", mergedFullName)
                putNullableText("phone_number", phoneNumber)
                putNullableText("address_1", address1)
            }
            // This also works on a negative temporary id, since the local row keeps that key until
            // its CREATE syncs.
            db.update("customers", values, "person_id = ?", arrayOf(personId.toString()))
            // For a customer still on a temporary id this target is negative; syncCreate rewrites
            // it to the server id before this change is sent.
            db.insert(
                "local_customer_changes",
                null,
                changeValues(
                    "UPDATE",
                    personId,
                    firstName,
                    mergedFullName,
                    phoneNumber,
                    address1,
                    groupId = old?.groupId,
                ),
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    suspend fun trySyncChange(
        changeId: Long,
        api: VswApi,
        apiKey: String,
        db: SQLiteDatabase,
    ): Boolean {
        // An unknown id gives false and an already-synced change gives true with no network call,
        // so repeating a call for the same id causes no second server write.
        val row = loadChange(db, changeId) ?: return false
        if (row.syncStatus == "SYNCED") return true
        return try {
            val nameValue = row.firstName.orEmpty()
            // A blank stored full name falls back to the first name, while a null first name is
            // sent as an empty name.
            val fullNameValue = row.fullName?.takeIf { it.isNotBlank() } ?: row.firstName
            val payload = CustomerWriteRequest(
                nameValue,
                fullNameValue,
                row.phoneNumber,
                row.address1,
                row.groupId,
            )
            // Unknown types, including an empty string read from a NULL column, are recorded as
            // failures instead of being thrown.
            when (row.changeType) {
                "CREATE" -> syncCreate(row, payload, api, apiKey, db)
                "UPDATE" -> syncUpdate(row, payload, api, apiKey, db)
                else -> {
                    markFailed(db, changeId, "Unknown change_type: ${row.changeType}")
                    false
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other exception, such as a network error from the suspend API call, is stored as the
            // change's sync_error; the call then returns false so a sync loop can continue.
            markFailed(db, changeId, e.message ?: e.javaClass.simpleName)
            false
        }
    }

    fun getPendingChangeIds(db: SQLiteDatabase): List<Long> {
        // FAILED rows are included so they are retried, and ascending id keeps the order in which
        // the changes were made.
        db.rawQuery(
            """
            SELECT id FROM local_customer_changes
            WHERE sync_status IN (?, ?)
            ORDER BY id ASC
            """.trimIndent(),
            arrayOf("PENDING", "FAILED"),
        ).use { c ->
            val ids = mutableListOf<Long>()
            val idIx = c.getColumnIndexOrThrow("id")
            while (c.moveToNext()) {
                ids.add(c.getLong(idIx))
            }
            return ids
        }
    }

    /**
     * Matches the id stored on each change, which stays negative for a local-only customer until
     * its CREATE is synced.
     */
    fun pendingChangeIdsForPerson(db: SQLiteDatabase, personId: Int): List<Long> {
        db.rawQuery(
            """
            SELECT id FROM local_customer_changes
            WHERE target_person_id = ? AND sync_status IN (?, ?)
            ORDER BY id ASC
            """.trimIndent(),
            arrayOf(personId.toString(), "PENDING", "FAILED"),
        ).use { c ->
            val ids = mutableListOf<Long>()
            val idIx = c.getColumnIndexOrThrow("id")
            while (c.moveToNext()) {
                ids.add(c.getLong(idIx))
            }
            return ids
        }
    }

    /**
     * Newest unsynced change for the person by id, or null when nothing is waiting.
     */
    fun latestPendingChangeId(db: SQLiteDatabase, personId: Int): Long? {
        db.rawQuery(
            """
            SELECT id FROM local_customer_changes
            WHERE target_person_id = ? AND sync_status IN (?, ?)
            ORDER BY id DESC
            LIMIT 1
            """.trimIndent(),
            arrayOf(personId.toString(), "PENDING", "FAILED"),
        ).use { c ->
            return if (c.moveToFirst()) c.getLong(0) else null
        }
    }

    private suspend fun syncCreate(
        row: LocalCustomerChangeRow,
        payload: CustomerWriteRequest,
        api: VswApi,
        key: String,
        db: SQLiteDatabase,
    ): Boolean {
        // The network call runs before any transaction opens, so the database is not held inside a
        // transaction while waiting for the server.
        val response = api.createCustomer(key, payload)
        if (!response.isSuccessful) {
            markFailed(
                db,
                row.id,
                httpErrorMessage(response.code(), response.errorBody()?.string()),
            )
            return false
        }
        val serverCustomer = response.body()
        // A person_id of 0 gives nothing to remap to, so it counts as a failed create.
        if (serverCustomer == null || serverCustomer.person_id == 0) {
            markFailed(db, row.id, "Missing person_id in create response")
            return false
        }

        // insertLocalCreate always sets this, but a null target only skips the remap and still
        // stores the server row.
        val tempPersonId = row.targetPersonId
        db.beginTransaction()
        try {
            if (tempPersonId != null) {
                // Replace the temporary id with the server id, also in still-unsynced changes.
                db.delete("customers", "person_id = ?", arrayOf(tempPersonId.toString()))
                val remapValues = ContentValues().apply {
                    put("target_person_id", serverCustomer.person_id)
                }
                // Only unsynced changes move to the new id; changes already SYNCED keep the old
                // one.
                db.update(
                    "local_customer_changes",
                    remapValues,
                    "target_person_id = ? AND id != ? AND sync_status IN (?, ?)",
                    arrayOf(
                        tempPersonId.toString(),
                        row.id.toString(),
                        "PENDING",
                        "FAILED",
                    ),
                )
                val changeRemap = ContentValues().apply {
                    put("target_person_id", serverCustomer.person_id)
                }
                // The CREATE itself is also moved to the server id, so loadChangesForPerson, which
                // looks changes up by person id, still finds it after the remap.
                db.update(
                    "local_customer_changes",
                    changeRemap,
                    "id = ?",
                    arrayOf(row.id.toString()),
                )
            }
            // replace inserts the server row, or overwrites an existing row with the same
            // person_id.
            db.replace("customers", null, customerValues(serverCustomer))
            // Marked inside the same transaction, so the change only shows as SYNCED if the local
            // rows were written.
            markSynced(db, row.id)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return true
    }

    private suspend fun syncUpdate(
        row: LocalCustomerChangeRow,
        payload: CustomerWriteRequest,
        api: VswApi,
        key: String,
        db: SQLiteDatabase,
    ): Boolean {
        // Fails locally without calling the server.
        val targetPersonId = row.targetPersonId ?: run {
            markFailed(db, row.id, "Missing target_person_id for UPDATE")
            return false
        }
        // The stored id is sent as is; processing in ascending id order is what lets an earlier
        // CREATE remap a temporary id first.
        val response = api.updateCustomer(key, targetPersonId, payload)
        if (!response.isSuccessful) {
            markFailed(
                db,
                row.id,
                httpErrorMessage(response.code(), response.errorBody()?.string()),
            )
            return false
        }
        val serverCustomer = response.body()
        if (serverCustomer == null) {
            markFailed(db, row.id, "Empty update response")
            return false
        }
        db.beginTransaction()
        try {
            // The server's copy overwrites the local row, including balance, points and group
            // fields the local edit did not touch.
            db.replace("customers", null, customerValues(serverCustomer))
            markSynced(db, row.id)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return true
    }

    /**
     * Integer columns go through isNull because getInt returns 0 for NULL, which would make a
     * missing id or group look like a value.
     */
    private fun loadChange(db: SQLiteDatabase, changeId: Long): LocalCustomerChangeRow? {
        db.rawQuery(
            """
            SELECT id, change_type, target_person_id, first_name, full_name, phone_number, address_1,
                   group_id, sync_status, sync_error, created_at
            FROM local_customer_changes
            WHERE id = ?
            """.trimIndent(),
            arrayOf(changeId.toString()),
        ).use { c ->
            if (!c.moveToFirst()) return null
            val targetIx = c.getColumnIndexOrThrow("target_person_id")
            val groupIx = c.getColumnIndexOrThrow("group_id")
            return LocalCustomerChangeRow(
                id = c.getLong(c.getColumnIndexOrThrow("id")),
                changeType = c.getString(c.getColumnIndexOrThrow("change_type")).orEmpty(),
                targetPersonId = if (c.isNull(targetIx)) null else c.getInt(targetIx),
                firstName = c.getString(c.getColumnIndexOrThrow("first_name")),
                fullName = c.getString(c.getColumnIndexOrThrow("full_name")),
                phoneNumber = c.getString(c.getColumnIndexOrThrow("phone_number")),
                address1 = c.getString(c.getColumnIndexOrThrow("address_1")),
                groupId = if (c.isNull(groupIx)) null else c.getInt(groupIx),
                syncStatus = c.getString(c.getColumnIndexOrThrow("sync_status")).orEmpty(),
                syncError = c.getString(c.getColumnIndexOrThrow("sync_error")),
                createdAt = c.getString(c.getColumnIndexOrThrow("created_at")).orEmpty(),
            )
        }
    }

    /**
     * Every change starts as PENDING with no error and a local timestamp, and blank strings are
     * stored as NULL.
     */
    private fun changeValues(
        changeType: String,
        targetPersonId: Int?,
        firstName: String,
        fullName: String?,
        phoneNumber: String?,
        address1: String?,
        groupId: Int?,
        employeeUsername: String? = null,
        createdFrom: String? = null,
    ): ContentValues =
        ContentValues().apply {
            put("change_type", changeType)
            // putNull writes an explicit NULL rather than leaving the column out of the insert.
            if (targetPersonId == null) {
                putNull("target_person_id")
            } else {
                put("target_person_id", targetPersonId)
            }
            put("first_name", firstName)
            putNullableText("full_name", fullName)
            putNullableText("phone_number", phoneNumber)
            putNullableText("address_1", address1)
            if (groupId == null) {
                putNull("group_id")
            } else {
                put("group_id", groupId)
            }
            put("sync_status", "PENDING")
            putNull("sync_error")
            put("created_at", nowIso())
            putNullableText("employee_username", employeeUsername)
            putNullableText("created_from", createdFrom)
        }

    /**
     * Maps a server customer onto local columns; a missing balance or missing points become 0, and
     * the number fields are converted with toInt.
     */
    private fun customerValues(row: CustomerDto): ContentValues =
        ContentValues().apply {
            put("person_id", row.person_id)
            put("balance", row.balance ?: 0.0)
            val creditLimit = row.credit_limit
            if (creditLimit == null) {
                putNull("credit_limit")
            } else {
                put("credit_limit", creditLimit)
            }
            val points = row.points
            put("points", points?.toInt() ?: 0)
            putNullableText("first_name", row.first_name)
            putNullableText("full_name", row.full_name)
            putNullableText("phone_number", row.phone_number)
            putNullableText("address_1", row.address_1)
            // A group id of 0 or below is stored as NULL, so a customer with no group always looks
            // the same locally.
            val groupId = row.group_id?.toInt()?.takeIf { it > 0 }
            if (groupId == null) {
                putNull("group_id")
            } else {
                put("group_id", groupId)
            }
            // The group name is trimmed, and a blank name becomes NULL.
            val groupName = row.group_name?.trim()?.takeIf { it.isNotEmpty() }
            putNullableText("group_name", groupName)
        }

    /**
     * Returns null when no row has this person_id.
     */
    private fun loadCustomerIdentity(db: SQLiteDatabase, personId: Int): StoredCustomerIdentity? {
        db.rawQuery(
            """
            SELECT first_name, full_name, group_id
            FROM customers
            WHERE person_id = ?
            """.trimIndent(),
            arrayOf(personId.toString()),
        ).use { c ->
            if (!c.moveToFirst()) return null
            val groupIx = c.getColumnIndexOrThrow("group_id")
            return StoredCustomerIdentity(
                firstName = c.getString(c.getColumnIndexOrThrow("first_name")),
                fullName = c.getString(c.getColumnIndexOrThrow("full_name")),
                groupId = if (c.isNull(groupIx)) null else c.getInt(groupIx),
            )
        }
    }

    /**
     * With stored first "Ana" and full "Ana Lima", editing to "Anna" keeps "Ana Lima". With stored
     * full "ana", or a blank full name, the result is "Anna", because the match ignores case.
     */
    private fun resolvedFullName(old: StoredCustomerIdentity?, newFirstName: String): String {
        val oldFull = old?.fullName?.trim().orEmpty()
        val oldFirst = old?.firstName?.trim().orEmpty()
        return if (oldFull.isNotBlank() && !oldFull.equals(oldFirst, ignoreCase = true)) {
            oldFull
        } else {
            newFirstName
        }
    }

    /**
     * Clears any earlier error and records synced_at, which loadCustomerOrigin reports.
     */
    private fun markSynced(db: SQLiteDatabase, changeId: Long) {
        val values = ContentValues().apply {
            put("sync_status", "SYNCED")
            putNull("sync_error")
            put("synced_at", nowIso())
        }
        db.update("local_customer_changes", values, "id = ?", arrayOf(changeId.toString()))
    }

    /**
     * Leaves synced_at and every other column unchanged; the FAILED status keeps the change in the
     * pending queries.
     */
    private fun markFailed(db: SQLiteDatabase, changeId: Long, error: String) {
        val values = ContentValues().apply {
            put("sync_status", "FAILED")
            put("sync_error", error)
        }
        db.update("local_customer_changes", values, "id = ?", arrayOf(changeId.toString()))
    }

    /**
     * Uses the error field from the JSON body when present; a null, unparsable or blank message
     * gives, for example, "HTTP 500" for code 500.
     */
    private fun httpErrorMessage(code: Int, errorBody: String?): String {
        val msg = try {
            gson.fromJson(errorBody, ApiErrorBody::class.java)?.error
        } catch (_: Exception) {
            null
        }
        return if (!msg.isNullOrBlank()) msg else "HTTP $code"
    }

    private fun ContentValues.putNullableText(key: String, value: String?) {
        // Whitespace-only input is treated as empty and clears the column.
        if (value.isNullOrBlank()) putNull(key) else put(key, value)
    }

    /**
     * Returns null for a null id, an unknown change or a NULL target. After a successful create,
     * it returns the server id, because syncCreate remaps the change row.
     */
    fun personIdForChange(db: SQLiteDatabase, changeId: Long?): Int? {
        if (changeId == null) return null
        db.rawQuery(
            """
            SELECT target_person_id FROM local_customer_changes
            WHERE id = ?
            """.trimIndent(),
            arrayOf(changeId.toString()),
        ).use { c ->
            return if (c.moveToFirst() && !c.isNull(0)) c.getInt(0) else null
        }
    }

    fun loadCustomerOrigin(db: SQLiteDatabase, personId: Int): CustomerOrigin {
        val changes = loadChangesForPerson(db, personId)
        // The oldest CREATE is used, because loadChangesForPerson orders by id.
        val createChange = changes.firstOrNull { it.changeType == "CREATE" }
        val isLocalOnly = personId < 0
        // Local-only customers and customers with unsynced changes count as pending.
        val hasPendingChanges = isLocalOnly || changes.any {
            it.syncStatus == "PENDING" || it.syncStatus == "FAILED"
        }

        // A negative id with no CREATE gives "device", a server customer with no local CREATE
        // gives null, and any created_from other than "customers" or "checkout" gives "device".
        val addedFrom = when {
            createChange == null -> if (isLocalOnly) "device" else null
            createChange.createdFrom == "customers" ||
                createChange.createdFrom == "checkout" -> createChange.createdFrom
            else -> "device"
        }

        // Takes the later of the customer's last synced change and the last successful sync run.
        // maxOrNull compares strings, which matches time order for the yyyy-MM-ddTHH:mm:ss form
        // that nowIso writes.
        val syncedAt = if (!hasPendingChanges) {
            val customerSyncedAt = changes.lastOrNull { it.syncStatus == "SYNCED" }?.syncedAt
            val historySyncedAt = latestSuccessfulSyncAt(db)
            listOfNotNull(customerSyncedAt, historySyncedAt).maxOrNull()
        } else {
            null
        }

        val syncError = if (hasPendingChanges) {
            // Reports the most recent failure that has a message; an older error is shown only if
            // newer failures have none.
            changes.lastOrNull { it.syncStatus == "FAILED" && !it.syncError.isNullOrBlank() }
                ?.syncError
        } else {
            null
        }

        return CustomerOrigin(
            hasPendingChanges,
            syncedAt,
            syncError,
            createChange?.employeeUsername?.trim()?.takeIf { it.isNotEmpty() },
            addedFrom,
        )
    }

    /**
     * Returns every change for the person in any status, oldest first.
     */
    private fun loadChangesForPerson(
        db: SQLiteDatabase,
        targetPersonId: Int,
    ): List<CustomerChangeSnapshot> {
        db.rawQuery(
            """
            SELECT change_type, sync_status, sync_error, synced_at, employee_username, created_from
            FROM local_customer_changes
            WHERE target_person_id = ?
            ORDER BY id ASC
            """.trimIndent(),
            arrayOf(targetPersonId.toString()),
        ).use { c ->
            val out = mutableListOf<CustomerChangeSnapshot>()
            val typeIx = c.getColumnIndexOrThrow("change_type")
            val statusIx = c.getColumnIndexOrThrow("sync_status")
            val errorIx = c.getColumnIndexOrThrow("sync_error")
            val syncedAtIx = c.getColumnIndexOrThrow("synced_at")
            val employeeIx = c.getColumnIndexOrThrow("employee_username")
            val createdFromIx = c.getColumnIndexOrThrow("created_from")
            while (c.moveToNext()) {
                out.add(
                    CustomerChangeSnapshot(
                        changeType = c.getString(typeIx).orEmpty(),
                        syncStatus = c.getString(statusIx).orEmpty(),
                        syncError = c.nullableString(errorIx),
                        syncedAt = c.nullableString(syncedAtIx),
                        employeeUsername = c.nullableString(employeeIx),
                        createdFrom = c.nullableString(createdFromIx),
                    ),
                )
            }
            return out
        }
    }

    /**
     * Covers all sync runs, not one customer; when several runs share a completed_at, the highest
     * id wins.
     */
    private fun latestSuccessfulSyncAt(db: SQLiteDatabase): String? {
        db.rawQuery(
            """
            SELECT completed_at FROM sync_history
            WHERE status = ? AND completed_at IS NOT NULL AND completed_at != ''
            ORDER BY completed_at DESC, id DESC
            LIMIT 1
            """.trimIndent(),
            arrayOf("SUCCESS"),
        ).use { c ->
            return if (c.moveToFirst()) c.getString(0)?.takeIf { it.isNotBlank() } else null
        }
    }

    /**
     * NULL and blank values both come back as null.
     */
    private fun Cursor.nullableString(index: Int): String? =
        if (isNull(index)) null else getString(index)?.takeIf { it.isNotBlank() }

    /**
     * Local wall-clock time to the second with no zone offset; Locale.US keeps the digits ASCII so
     * the strings sort consistently.
     */
    private fun nowIso(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            .apply { timeZone = TimeZone.getDefault() }
            .format(Date())
}
