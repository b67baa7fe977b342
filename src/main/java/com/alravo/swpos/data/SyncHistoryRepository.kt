/*
 * Records sync runs as rows of the sync_history table, each moving between RUNNING, SUCCESS and
 * FAILED. A run starts with startNewRun or resumeLatestRun, which return the row id that every
 * later call needs. updateStepsCompleted then records progress, and markSuccess or markFailed
 * close the run with a completion time. getRecentHistory reads rows back newest first as
 * SyncHistoryRow values. The caller supplies the SQLiteDatabase and any transaction, and the class
 * keeps no per-instance state.
 */
package com.alravo.swpos.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SyncHistoryRepository {

    /**
     * Inserts a new RUNNING row with zero steps and no completion time or error. It returns the
     * new id, or -1 when SQLiteDatabase.insert fails.
     */
    fun startNewRun(db: SQLiteDatabase): Long {
        val values = ContentValues().apply {
            put(COL_STARTED_AT, now())
            putNull(COL_COMPLETED_AT)
            put(COL_STATUS, STATUS_RUNNING)
            put(COL_STEPS_COMPLETED, 0)
            putNull(COL_ERROR_MESSAGE)
        }
        return db.insert("sync_history", null, values)
    }

    /**
     * Only the newest RUNNING or FAILED row is picked and reset to RUNNING with its completion
     * time and error cleared. steps_completed is left untouched, so the earlier progress count
     * survives. With no such row it returns null and writes nothing.
     */
    fun resumeLatestRun(db: SQLiteDatabase): Long? {
        // started_at has one-second resolution, so two runs started in the same second are ordered
        // by the higher id, the later insert.
        return db.rawQuery(
            """
            SELECT id FROM sync_history
            WHERE status IN (?, ?)
            ORDER BY started_at DESC, id DESC
            LIMIT 1
            """.trimIndent(),
            arrayOf(STATUS_RUNNING, STATUS_FAILED),
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else null
        }?.also { id ->
            val values = ContentValues().apply {
                put(COL_STATUS, STATUS_RUNNING)
                putNull(COL_COMPLETED_AT)
                putNull(COL_ERROR_MESSAGE)
            }
            db.update("sync_history", values, "id = ?", arrayOf(id.toString()))
        }
    }

    /**
     * Only the progress count changes, while status and timestamps stay as they were. An unknown
     * id matches no row and is silently ignored.
     */
    fun updateStepsCompleted(db: SQLiteDatabase, id: Long, stepsCompleted: Int) {
        val values = ContentValues().apply {
            put(COL_STEPS_COMPLETED, stepsCompleted)
        }
        db.update("sync_history", values, "id = ?", arrayOf(id.toString()))
    }

    /**
     * Clearing error_message removes any message left by an earlier failure that was resumed.
     */
    fun markSuccess(db: SQLiteDatabase, id: Long, stepsCompleted: Int) {
        val values = ContentValues().apply {
            put(COL_STATUS, STATUS_SUCCESS)
            put(COL_COMPLETED_AT, now())
            put(COL_STEPS_COMPLETED, stepsCompleted)
            putNull(COL_ERROR_MESSAGE)
        }
        db.update("sync_history", values, "id = ?", arrayOf(id.toString()))
    }

    /**
     * steps_completed keeps its last recorded value, and a null errorMessage is stored as NULL.
     */
    fun markFailed(db: SQLiteDatabase, id: Long, errorMessage: String?) {
        val values = ContentValues().apply {
            put(COL_STATUS, STATUS_FAILED)
            put(COL_COMPLETED_AT, now())
            put(COL_ERROR_MESSAGE, errorMessage)
        }
        db.update("sync_history", values, "id = ?", arrayOf(id.toString()))
    }

    fun getRecentHistory(db: SQLiteDatabase, limit: Int = 20): List<SyncHistoryRow> {
        return db.rawQuery(
            """
            SELECT id, started_at, completed_at, status, steps_completed, error_message
            FROM sync_history
            ORDER BY started_at DESC, id DESC
            LIMIT ?
            """.trimIndent(),
            arrayOf(limit.toString()),
        ).use { cursor ->
            val rows = mutableListOf<SyncHistoryRow>()
            // Column indexes are looked up once, before the loop. getColumnIndexOrThrow throws if
            // the SELECT lacks a column.
            val colId = cursor.getColumnIndexOrThrow("id")
            val colStartedAt = cursor.getColumnIndexOrThrow(COL_STARTED_AT)
            val colCompletedAt = cursor.getColumnIndexOrThrow(COL_COMPLETED_AT)
            val colStatus = cursor.getColumnIndexOrThrow(COL_STATUS)
            val colStepsCompleted = cursor.getColumnIndexOrThrow(COL_STEPS_COMPLETED)
            val colErrorMessage = cursor.getColumnIndexOrThrow(COL_ERROR_MESSAGE)
            while (cursor.moveToNext()) {
                // A NULL started_at or status becomes an empty string, while the nullable fields
                // keep null.
                rows += SyncHistoryRow(
                    id = cursor.getLong(colId),
                    startedAt = cursor.getString(colStartedAt).orEmpty(),
                    completedAt = if (cursor.isNull(colCompletedAt)) null else cursor.getString(colCompletedAt),
                    status = cursor.getString(colStatus).orEmpty(),
                    stepsCompleted = cursor.getInt(colStepsCompleted),
                    errorMessage = if (cursor.isNull(colErrorMessage)) null else cursor.getString(colErrorMessage),
                )
            }
            rows
        }
    }

    /**
     * The fixed-width, zero-padded pattern makes text order match time order, which both ORDER BY
     * started_at clauses rely on.
     */
    private fun now(): String = DATE_FORMAT.format(Date())

    companion object {
        const val STATUS_RUNNING = "RUNNING"
        const val STATUS_SUCCESS = "SUCCESS"
        const val STATUS_FAILED = "FAILED"

        private const val COL_STARTED_AT = "started_at"
        private const val COL_COMPLETED_AT = "completed_at"
        private const val COL_STATUS = "status"
        private const val COL_STEPS_COMPLETED = "steps_completed"
        private const val COL_ERROR_MESSAGE = "error_message"

        // Locale.US keeps the digits ASCII whatever the device locale is.
        private val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
    }
}
