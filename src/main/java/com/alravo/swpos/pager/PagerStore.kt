/*
 * Keeps a local SQLite table of restaurant pagers in step with server responses and incoming
 * acknowledgements. Missing client tokens are filled in from the newest local sale with the same
 * pager number. Every write goes through saveLocked as a replace-on-conflict insert and is
 * followed by PagerEvents.notifyChanged. The three SELECTs list columns in the same fixed order,
 * which readRow reads by position.
 */
package com.alravo.swpos.pager

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.alravo.swpos.network.RestaurantPagerResponse

object PagerStore {

    /**
     * Reads the single settings row with id 1. Returns null when that row is missing, the column
     * is NULL, or the value is blank after trimming, so "  " gives null.
     */
    fun readResUuid(db: SQLiteDatabase): String? {
        db.rawQuery(
            "SELECT res_uuid FROM settings WHERE id = 1",
            null
        ).use { cursor ->
            if (!cursor.moveToFirst() || cursor.isNull(0)) {
                return null
            }
            return cursor.getString(0)?.trim()?.takeIf { it.isNotEmpty() }
        }
    }

    /**
     * Returns every stored pager with no ORDER BY, so callers get whatever order SQLite returns.
     */
    fun loadAll(db: SQLiteDatabase): List<PagerSnapshot> {
        return db.rawQuery(
            """
            SELECT uuid, number, client_token, status, call_count, last_called_at, acknowledged, acknowledged_at
            FROM pagers
            """.trimIndent(),
            null
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(readRow(cursor))
                }
            }
        }
    }

    /**
     * Подставляет client_token из локальных продаж по номеру вызывателя
     * для строк, у которых токена нет.
     */
    fun withSaleTokens(db: SQLiteDatabase, rows: List<PagerSnapshot>): List<PagerSnapshot> {
        // The local_sales query runs only when at least one row lacks a token but has a number. A
        // row with a blank number is never looked up and keeps its null token.
        if (rows.isEmpty()) return rows
        if (rows.any { it.clientToken.isNullOrBlank() && it.number.isNotBlank() }) {
            val tokensByNumber = saleTokens(db)
            return rows.map { row ->
                if (row.clientToken.isNullOrBlank() && row.number.isNotBlank()) {
                    // A number with no matching sale gives null here, so the row still ends up
                    // without a token.
                    row.copy(clientToken = tokensByNumber[row.number])
                } else {
                    row
                }
            }
        }
        return rows
    }

    fun replaceFromServer(
        db: SQLiteDatabase,
        remote: List<RestaurantPagerResponse>
    ): List<PagerSnapshot> {
        // Local rows and sale tokens are read before the transaction, so the merge can fall back
        // to them after the table has been cleared.
        val localByUuid = loadAll(db).associateBy { it.uuid }
        val tokenByNumber = saleTokens(db)
        val merged = remote
            .mapNotNull { dto ->
                val uuid = dto.uuid.trim()
                // Server entries with a blank uuid are dropped, since uuid identifies the row.
                if (uuid.isEmpty()) {
                    return@mapNotNull null
                }
                val local = localByUuid[uuid]
                // A blank server number falls back to the stored number, then to "".
                val number = dto.number.trim().ifBlank { local?.number ?: "" }
                // The token is chosen in this order: the server's token, then the stored token,
                // then the newest sale token for the resolved number. Status and call count always
                // come straight from the server.
                PagerSnapshot(
                    uuid = uuid,
                    number = number,
                    clientToken = dto.client_token?.trim()?.takeIf { it.isNotEmpty() }
                        ?: local?.clientToken
                        ?: tokenByNumber[number],
                    status = dto.status,
                    callCount = dto.call_count,
                    lastCalledAtMillis = PagerTimes.parseToMillis(dto.last_called_at)
                        ?: local?.lastCalledAtMillis,
                    acknowledged = dto.acknowledged == true,
                    acknowledgedAtMillis = if (dto.acknowledged == true) {
                        // The acknowledgement time is kept only while the server reports
                        // acknowledged. A false or null flag clears any stored time.
                        PagerTimes.parseToMillis(dto.acknowledged_at) ?: local?.acknowledgedAtMillis
                    } else {
                        null
                    }
                )
            }

        // Every row is deleted and the merged list is inserted in one transaction. Pagers absent
        // from the server list disappear locally. If any insert throws, endTransaction runs
        // without success being set, so the delete is rolled back too.
        db.beginTransaction()
        try {
            db.delete("pagers", null, null)
            merged.forEach { db.saveLocked(it) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Listeners are notified only after the transaction has ended.
        PagerEvents.notifyChanged()
        return merged
    }

    fun upsertRegistered(
        db: SQLiteDatabase,
        clientToken: String,
        body: RestaurantPagerResponse
    ) {
        // The existing row is found by client token first, then by the body's uuid if the token is
        // unknown.
        val existing = findByToken(db, clientToken)
            ?: body.uuid.trim().takeIf { it.isNotEmpty() }?.let { uuid -> findByUuid(db, uuid) }
        // If neither the body nor an existing row supplies a uuid, the method returns without
        // saving or notifying.
        val uuid = body.uuid.trim().ifBlank { existing?.uuid ?: "" }
        if (uuid.isEmpty()) {
            return
        }
        val number = body.number.trim().ifBlank { existing?.number ?: "" }
        // A null acknowledged flag in the body keeps the stored flag, and defaults to false for a
        // new pager.
        val acknowledged = body.acknowledged ?: existing?.acknowledged ?: false
        // A call count of zero or less counts as absent. For example, body 0 with stored 3 keeps
        // 3.
        val countBase = if (body.call_count > 0) body.call_count else existing?.callCount ?: 0
        save(
            db,
            PagerSnapshot(
                uuid = uuid,
                number = number,
                clientToken = clientToken,
                status = body.status,
                callCount = countBase,
                lastCalledAtMillis = PagerTimes.parseToMillis(body.last_called_at)
                    ?: existing?.lastCalledAtMillis,
                acknowledged = acknowledged,
                acknowledgedAtMillis = if (acknowledged) {
                    PagerTimes.parseToMillis(body.acknowledged_at) ?: existing?.acknowledgedAtMillis
                } else {
                    null
                }
            )
        )
        PagerEvents.notifyChanged()
    }

    fun upsertReady(
        db: SQLiteDatabase,
        clientToken: String,
        body: RestaurantPagerResponse
    ) {
        val existing = findByToken(db, clientToken)
            ?: body.uuid.trim().takeIf { it.isNotEmpty() }?.let { uuid -> findByUuid(db, uuid) }
        val uuid = body.uuid.trim().ifBlank { existing?.uuid ?: "" }
        if (uuid.isEmpty()) {
            return
        }
        val number = body.number.trim().ifBlank { existing?.number ?: "" }
        // An unknown pager starts at status 1 with no calls, so the first ready call below gives
        // callCount 1.
        val base = existing
            ?: PagerSnapshot(
                uuid = uuid,
                number = number,
                clientToken = clientToken,
                status = 1,
                callCount = 0,
                lastCalledAtMillis = null,
                acknowledged = false,
                acknowledgedAtMillis = null
            )
        val acknowledged = body.acknowledged == true
        // Without a positive server count, the count is the stored count plus one, for example 2
        // becomes 3. A missing or unparseable call time becomes ServerClock's current time, and a
        // status of 0 is stored as 2.
        val ringed = PagerStateLogic.applyRingAgain(
            current = base.copy(uuid = uuid, number = number, clientToken = clientToken),
            callCount = if (body.call_count > 0) body.call_count else base.callCount + 1,
            lastCalledAtMillis = PagerTimes.parseToMillis(body.last_called_at) ?: ServerClock.nowMillis(),
            status = if (body.status == 0) 2 else body.status,
            acknowledged = acknowledged,
            acknowledgedAtMillis = if (acknowledged) {
                // Unlike upsertRegistered, a missing acknowledgement time falls back to the
                // current server time, not to the stored value.
                PagerTimes.parseToMillis(body.acknowledged_at) ?: ServerClock.nowMillis()
            } else {
                null
            }
        )
        save(db, ringed)
        PagerEvents.notifyChanged()
    }

    /**
     * An unknown token is silently ignored. Otherwise only the status changes, to 3, and every
     * other field is kept.
     */
    fun markDone(db: SQLiteDatabase, clientToken: String) {
        val pager = findByToken(db, clientToken) ?: return
        save(db, pager.copy(status = 3))
        PagerEvents.notifyChanged()
    }

    fun applyIncomingAck(
        db: SQLiteDatabase,
        uuid: String,
        number: String,
        callCount: Int,
        acknowledgedAtMillis: Long
    ): Boolean {
        // A blank uuid or a non-positive call count is rejected and returns false without writing
        // anything.
        if (uuid.isBlank() || callCount <= 0) {
            return false
        }
        val pager = findByUuid(db, uuid)
        // An acknowledgement for an unknown uuid creates a new row at status 2 that is already
        // acknowledged. It has no call time and takes its token from the sale matching the trimmed
        // number.
        if (pager == null) {
            val resolved = number.trim()
            save(
                db,
                PagerSnapshot(
                    uuid = uuid,
                    number = resolved,
                    clientToken = resolved.takeIf { it.isNotEmpty() }?.let { tokenForNumber(db, it) },
                    status = 2,
                    callCount = callCount,
                    lastCalledAtMillis = null,
                    acknowledged = true,
                    acknowledgedAtMillis = acknowledgedAtMillis
                )
            )
            PagerEvents.notifyChanged()
            return true
        }
        // When applyAck returns null, nothing is saved and the caller gets false.
        val acked = PagerStateLogic.applyAck(pager, callCount, acknowledgedAtMillis)
            ?: return false
        // The stored number wins, and the incoming number is used only when the stored one is
        // blank.
        val resolvedNumber = acked.number.ifBlank { number.trim() }
        save(
            db,
            acked.copy(
                number = resolvedNumber,
                clientToken = acked.clientToken?.takeIf { it.isNotBlank() }
                    ?: resolvedNumber.takeIf { it.isNotEmpty() }?.let { tokenForNumber(db, it) }
            )
        )
        PagerEvents.notifyChanged()
        return true
    }

    /**
     * Only the first matching row is returned.
     */
    private fun findByUuid(db: SQLiteDatabase, uuid: String): PagerSnapshot? {
        db.rawQuery(
            """
            SELECT uuid, number, client_token, status, call_count, last_called_at, acknowledged, acknowledged_at
            FROM pagers
            WHERE uuid = ?
            """.trimIndent(),
            arrayOf(uuid)
        ).use { cursor ->
            return if (cursor.moveToFirst()) readRow(cursor) else null
        }
    }

    /**
     * If several rows share a token, only the first row SQLite returns is used.
     */
    private fun findByToken(db: SQLiteDatabase, clientToken: String): PagerSnapshot? {
        db.rawQuery(
            """
            SELECT uuid, number, client_token, status, call_count, last_called_at, acknowledged, acknowledged_at
            FROM pagers
            WHERE client_token = ?
            """.trimIndent(),
            arrayOf(clientToken)
        ).use { cursor ->
            return if (cursor.moveToFirst()) readRow(cursor) else null
        }
    }

    /**
     * Builds the whole number-to-token map to answer a single lookup.
     */
    private fun tokenForNumber(db: SQLiteDatabase, number: String): String? =
        saleTokens(db)[number]

    /**
     * Rows are read newest id first, and only the first token seen for each number is kept, so the
     * latest sale wins. For example, sale 5 with number "7" and token A, and sale 9 with number
     * "7" and token B, give "7" to B.
     */
    private fun saleTokens(db: SQLiteDatabase): Map<String, String> {
        val tokenByNumber = mutableMapOf<String, String>()
        db.rawQuery(
            """
            SELECT pager_number, pager_token
            FROM local_sales
            WHERE pager_token IS NOT NULL AND pager_token != ''
            ORDER BY id DESC
            """.trimIndent(),
            null
        ).use { cursor ->
            val numberIndex = cursor.getColumnIndexOrThrow("pager_number")
            val tokenIndex = cursor.getColumnIndexOrThrow("pager_token")
            while (cursor.moveToNext()) {
                // Values are trimmed, so numbers or tokens made only of whitespace are skipped.
                val number = cursor.getString(numberIndex)?.trim().orEmpty()
                val token = cursor.getString(tokenIndex)?.trim().orEmpty()
                if (number.isNotEmpty() && token.isNotEmpty() && number !in tokenByNumber) {
                    tokenByNumber[number] = token
                }
            }
        }
        return tokenByNumber
    }

    /**
     * Writes without opening a transaction of its own. replaceFromServer calls saveLocked directly
     * inside its transaction.
     */
    private fun save(db: SQLiteDatabase, pager: PagerSnapshot) {
        db.saveLocked(pager)
    }

    /**
     * With CONFLICT_REPLACE, a row that conflicts on a unique or primary key is deleted and this
     * row is inserted in its place.
     */
    private fun SQLiteDatabase.saveLocked(pager: PagerSnapshot) {
        val values = ContentValues().apply {
            put("uuid", pager.uuid)
            put("number", pager.number)
            // Blank tokens are stored as NULL, so a stored token is never blank.
            if (pager.clientToken.isNullOrBlank()) {
                putNull("client_token")
            } else {
                put("client_token", pager.clientToken)
            }
            put("status", pager.status)
            put("call_count", pager.callCount)
            if (pager.lastCalledAtMillis == null) {
                putNull("last_called_at")
            } else {
                put("last_called_at", pager.lastCalledAtMillis)
            }
            // The boolean is stored as 1 or 0, and readRow turns any non-zero value back into
            // true.
            put("acknowledged", if (pager.acknowledged) 1 else 0)
            if (pager.acknowledgedAtMillis == null) {
                putNull("acknowledged_at")
            } else {
                put("acknowledged_at", pager.acknowledgedAtMillis)
            }
        }
        insertWithOnConflict("pagers", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Reads columns by position, so the order must match the SELECT lists above. A NULL uuid or
     * number becomes "", and a blank token becomes null.
     */
    private fun readRow(cursor: Cursor): PagerSnapshot =
        PagerSnapshot(
            uuid = cursor.getString(0).orEmpty(),
            number = cursor.getString(1).orEmpty(),
            clientToken = cursor.getString(2)?.trim()?.takeIf { it.isNotEmpty() },
            status = cursor.getInt(3),
            callCount = cursor.getInt(4),
            lastCalledAtMillis = if (cursor.isNull(5)) null else cursor.getLong(5),
            acknowledged = cursor.getInt(6) != 0,
            acknowledgedAtMillis = if (cursor.isNull(7)) null else cursor.getLong(7)
        )
}
