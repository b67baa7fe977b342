/*
 * Turns the user tables of a SQLite database into one JSON snapshot. The snapshot holds each
 * table's CREATE statement and rows, plus the index, trigger and view definitions; export gzips it
 * and passes it to BackupCipher. Export reads everything inside one read transaction, so all
 * tables come from the same state. Import runs in two steps: readPayload decrypts, decompresses
 * and checks the top-level shape, then restore applies the returned JSON bytes. restore switches
 * foreign keys off and, inside one write transaction, creates missing tables and columns, deletes
 * all user rows, inserts the snapshot rows and, for format 2, adds schema objects last.
 */
package com.alravo.swpos.data

import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteTransactionListener
import android.os.CancellationSignal
import android.util.Base64
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Полный snapshot БД: JSON с версией формата.
 * Таблицы читаются через query(table, …), BLOB-ячейки кодируются в Base64.
 */
object DatabaseBackup {

    /** gzip, затем шифрование. Таблицы читаются в одной read-транзакции — согласованный срез. */
    fun exportEncrypted(db: SQLiteDatabase): ByteArray =
        BackupCipher.encrypt(gzip(readSnapshot(db)))

    /**
     * The finally block always ends the transaction, even when buildJson throws, so the thread is
     * never left holding an open transaction; the success mark only affects how a read-only
     * transaction ends.
     */
    private fun readSnapshot(db: SQLiteDatabase): ByteArray {
        db.startReadTransaction()
        try {
            val bytes = buildJson(db).toString().toByteArray(Charsets.UTF_8)
            db.setTransactionSuccessful()
            return bytes
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Пытается открыть DEFERRED-транзакцию через скрытый SQLiteSession;
     * если транзакция не началась — [SQLiteDatabase.beginTransactionNonExclusive].
     */
    private fun SQLiteDatabase.startReadTransaction() {
        // inTransaction reads the same thread session the reflective call used. So the fallback
        // runs only when that call did nothing, and exactly one transaction is opened to match the
        // single endTransaction in readSnapshot.
        beginDeferredTransactionReflect()
        if (!inTransaction()) beginTransactionNonExclusive()
    }

    private fun SQLiteDatabase.beginDeferredTransactionReflect() {
        try {
            val getThreadSession = SQLiteDatabase::class.java.getDeclaredMethod("getThreadSession")
            getThreadSession.isAccessible = true
            // A null session means nothing was started, and the caller's inTransaction check then
            // triggers the fallback.
            val session = getThreadSession.invoke(this) ?: return
            val sessionClass = session.javaClass
            val begin = sessionClass.getMethod(
                "beginTransaction",
                Int::class.javaPrimitiveType,
                SQLiteTransactionListener::class.java,
                Int::class.javaPrimitiveType,
                CancellationSignal::class.java,
            )
            // Mode 0, no listener, connection flags 0 and no cancellation signal. Any lookup or
            // invocation failure is swallowed, so the fallback decides.
            begin.invoke(session, 0, null, 0, null)
        } catch (_: Exception) {
            // Скрытый API недоступен: остаётся beginTransactionNonExclusive
        }
    }

    /** Расшифровать, распаковать и проверить формат бэкапа. */
    fun readPayload(file: ByteArray): ByteArray {
        // The steps run in order: decrypt, decompress under the size cap, then parse. The original
        // bytes are returned rather than a re-serialized tree, and restore parses them again.
        val json = gunzip(BackupCipher.decrypt(file))
        val root = parseRoot(json)
        val format = root.formatOf()
        // Both known versions are accepted; a missing, non-numeric or unknown format is rejected
        // before any database work.
        if (format != FORMAT_ROWS && format != FORMAT_SCHEMA) {
            throw BackupFormatException()
        }
        val tables = root["tables"]
        if (tables == null || !tables.isJsonObject) {
            throw BackupFormatException()
        }
        return json
    }

    /** Версия формата; null — поля нет или это не целое число. */
    private fun JsonObject.formatOf(): Int? =
        try {
            // Exceptions from asInt, for example when the field is an object or array, become
            // null, so callers reject the file with their own exception.
            this["format"]?.asInt
        } catch (_: Exception) {
            null
        }

    private fun parseRoot(json: ByteArray): JsonObject {
        val element = try {
            // Any parse error and any top-level value that is not an object both end as
            // BackupFormatException.
            JsonParser.parseString(String(json, Charsets.UTF_8))
        } catch (_: Exception) {
            throw BackupFormatException()
        }
        if (!element.isJsonObject) throw BackupFormatException()
        return element.asJsonObject
    }

    private fun buildJson(db: SQLiteDatabase): JsonObject {
        val root = JsonObject()
        // Export always writes the newer layout, where each table is an object with optional sql
        // and a rows array.
        root.addProperty("format", FORMAT_SCHEMA)
        root.addProperty("dbVersion", SwposDbHelper.DATABASE_VERSION)
        val tables = JsonObject()
        for (table in userTables(db)) {
            val tableJson = JsonObject()
            // sql is omitted when sqlite_master has none for the table; restore then derives
            // columns from the rows.
            createSql(db, table)?.let { tableJson.addProperty("sql", it) }
            tableJson.add("rows", tableRows(db, table))
            tables.add(table, tableJson)
        }
        root.add("tables", tables)
        root.add("objects", schemaObjects(db))
        return root
    }

    /** Внести снимок в [db] поверх текущей схемы, заменив пользовательские данные. */
    fun restore(db: SQLiteDatabase, json: ByteArray) {
        val root = parseRoot(json)
        val tables = root.getAsJsonObject("tables")

        val foreignKeys = db.rawQuery("PRAGMA foreign_keys", null)
            .use { it.moveToFirst() && it.getInt(0) != 0 }
        db.execSQL("PRAGMA foreign_keys=OFF")
        db.beginTransaction()
        try {
            // An unknown format throws inside try, so the transaction rolls back and the foreign
            // key setting is still restored.
            when (root.formatOf()) {
                FORMAT_ROWS -> restoreRowTables(db, tables)
                FORMAT_SCHEMA -> restoreSchemaTables(db, tables, root.get("objects"))
                else -> throw BackupFormatException()
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
            if (foreignKeys) db.execSQL("PRAGMA foreign_keys=ON")
        }
    }

    /** v1: таблицы — массивы строк, недостающая схема выводится из колонок. */
    private fun restoreRowTables(db: SQLiteDatabase, tables: JsonObject) {
        val tableNames = ArrayList<String>()
        // Every entry is validated, and its table and columns are created, before any row is
        // deleted. One bad entry therefore rolls back the whole restore, schema changes included.
        for ((table, root) in tables.entrySet()) {
            if (!isUserTable(table) || !root.isJsonArray) {
                throw BackupFormatException()
            }
            ensureTable(db, table, sql = null, rows = root.asJsonArray)
            tableNames.add(table)
        }

        // clearUserData empties every user table in the database, not only those in the snapshot,
        // so tables absent from the backup end up empty.
        clearUserData(db)
        for (table in tableNames) {
            // The existence check is needed because createTableFromRows creates nothing when no
            // row has a valid column key, for example an empty rows array.
            if (tableExists(db, table)) insertRows(db, table, tables.getAsJsonArray(table))
        }
    }

    /** v2: схема создаётся из снимка, затем данные, затем индексы/триггеры/views. */
    private fun restoreSchemaTables(
        db: SQLiteDatabase,
        tables: JsonObject,
        objects: JsonElement?,
    ) {
        val tableNames = ArrayList<String>()
        for ((table, root) in tables.entrySet()) {
            if (!isUserTable(table) || !root.isJsonObject) {
                throw BackupFormatException()
            }
            val tableObj = root.asJsonObject
            val rows = tableObj["rows"]
            if (rows == null || !rows.isJsonArray) {
                throw BackupFormatException()
            }
            // A non-string sql value is treated as absent, which falls back to row-derived
            // columns.
            val sql = tableObj["sql"]?.takeIf { it.isJsonPrimitive }?.asString
            ensureTable(db, table, sql, rows.asJsonArray)
            tableNames.add(table)
        }

        clearUserData(db)
        for (table in tableNames) {
            if (tableExists(db, table)) {
                insertRows(db, table, tables.getAsJsonObject(table).getAsJsonArray("rows"))
            }
        }
        // Objects are created after the inserts, so triggers created here do not fire on restored
        // rows. An existing object with the same name is kept.
        if (objects != null && objects.isJsonArray) {
            applyObjects(db, objects.asJsonArray)
        }
    }

    private fun ensureTable(db: SQLiteDatabase, table: String, sql: String?, rows: JsonArray) {
        // An existing table is never replaced; the snapshot's sql is used only when the table is
        // missing, and only if it passes isSafeCreate.
        if (!tableExists(db, table)) {
            if (sql != null && isSafeCreate(sql)) {
                db.execSQL(sql)
            } else {
                createTableFromRows(db, table, rows)
            }
        }
        // The second check is needed because table creation may have been skipped for lack of
        // columns.
        if (tableExists(db, table)) addMissingColumns(db, table, rows)
    }

    /** Без безопасного CREATE — колонки берутся из JSON, без типов. */
    private fun createTableFromRows(db: SQLiteDatabase, table: String, rows: JsonArray) {
        // Columns get no declared type. Example: rows [{"id":1,"name":"a"},{"note":null}] give
        // CREATE TABLE t (id, name, note).
        val columns = rowColumns(rows)
        if (columns.isEmpty()) return
        val columnSql = columns.joinToString(", ")
        db.execSQL("CREATE TABLE $table ($columnSql)")
    }

    /** ADD COLUMN для колонок из снимка, которых нет в таблице. */
    private fun addMissingColumns(db: SQLiteDatabase, table: String, rows: JsonArray) {
        // Columns are added with ALTER TABLE without a type, so rows whose keys were not in the
        // live table can still be inserted.
        val existing = columnNames(db, table).toMutableSet()
        for (column in rowColumns(rows)) {
            if (column !in existing) {
                db.execSQL("ALTER TABLE $table ADD COLUMN $column")
                existing += column
            }
        }
    }

    /**
     * Returns the union of keys over all rows in first-seen order. Any non-object row aborts, and
     * keys that do not match TABLE_NAME are dropped silently.
     */
    private fun rowColumns(rows: JsonArray): LinkedHashSet<String> {
        val columns = LinkedHashSet<String>()
        for (row in rows) {
            if (!row.isJsonObject) throw BackupFormatException()
            for (key in row.asJsonObject.keySet()) {
                if (key.matches(TABLE_NAME)) columns += key
            }
        }
        return columns
    }

    /**
     * Each entry must carry string name and sql, a valid identifier name and SQL accepted by
     * isSafeCreate; any violation aborts the whole restore.
     */
    private fun applyObjects(db: SQLiteDatabase, objects: JsonArray) {
        for (element in objects) {
            if (!element.isJsonObject) throw BackupFormatException()
            val obj = element.asJsonObject
            val name = obj["name"]?.takeIf { it.isJsonPrimitive }?.asString
                ?: throw BackupFormatException()
            val sql = obj["sql"]?.takeIf { it.isJsonPrimitive }?.asString
                ?: throw BackupFormatException()
            if (!name.matches(TABLE_NAME) || !isSafeCreate(sql)) {
                throw BackupFormatException()
            }
            if (!objectExists(db, name)) db.execSQL(sql)
        }
    }

    private fun isSafeCreate(sql: String): Boolean {
        // Whitespace is collapsed so that text like "CREATE\n  INDEX" still matches the prefix.
        // The semicolon test runs on the raw text and exempts triggers, whose BEGIN…END bodies
        // need semicolons; so "CREATE INDEX i ON t(a); DELETE FROM t" is rejected.
        val normalized = sql.trim().replace(Regex("\\s+"), " ")
        if (!CREATE_PREFIX.containsMatchIn(normalized)) return false
        val upper = normalized.uppercase(Locale.US)
        return upper.startsWith("CREATE TRIGGER ") || ';' !in sql
    }

    private fun tableRows(db: SQLiteDatabase, table: String): JsonArray {
        val rows = JsonArray()
        // With all arguments null this is SELECT * on the table, whose name already passed
        // isUserTable.
        db.query(table, null, null, null, null, null, null).use { cursor ->
            while (cursor.moveToNext()) {
                val row = JsonObject()
                for (i in 0 until cursor.columnCount) {
                    row.add(cursor.getColumnName(i), cellJson(cursor, i))
                }
                rows.add(row)
            }
        }
        return rows
    }

    private fun insertRows(db: SQLiteDatabase, table: String, rows: JsonArray) {
        // Only columns present in the live table after ensureTable are written, so extra keys are
        // skipped. insertOrThrow lets a constraint failure abort the whole restore.
        val columns = columnNames(db, table)
        for (row in rows) {
            if (!row.isJsonObject) throw BackupFormatException()
            val values = ContentValues()
            for ((column, value) in row.asJsonObject.entrySet()) {
                if (column !in columns) continue
                putCell(values, column, value)
            }
            // A row with no usable column, such as {}, inserts nothing instead of failing on empty
            // values.
            if (values.size() != 0) db.insertOrThrow(table, null, values)
        }
    }

    private fun putCell(values: ContentValues, column: String, value: JsonElement) {
        when {
            value.isJsonNull -> values.putNull(column)
            // Blobs come as {"b": base64}. An object without a string b leaves the column out of
            // the insert, so the column default applies.
            value.isJsonObject -> {
                val bytes = value.asJsonObject["b"]?.takeIf { it.isJsonPrimitive }?.asString
                    ?.let {
                        try {
                            Base64.decode(it, Base64.NO_WRAP)
                        } catch (_: IllegalArgumentException) {
                            throw BackupFormatException()
                        }
                    }
                if (bytes != null) values.put(column, bytes)
            }
            value.isJsonPrimitive -> {
                val p = value.asJsonPrimitive
                when {
                    // Booleans, which export itself never writes, are stored as 1 or 0.
                    p.isBoolean -> values.put(column, if (p.asBoolean) 1L else 0L)
                    p.isString -> values.put(column, p.asString)
                    // asString yields the number's text, which putNumber classifies.
                    p.isNumber -> putNumber(values, column, p.asString)
                }
            }
            else -> {}
        }
    }

    /** Целые — Long (колонковая типизация SQLite), дробные — Double. */
    private fun putNumber(values: ContentValues, column: String, raw: String) {
        // Example: "42" stores Long 42, while "4.2e1" and "3.0" store Doubles.
        // "99999999999999999999" fails toLongOrNull and aborts.
        if ('.' in raw || 'e' in raw || 'E' in raw) {
            values.put(column, raw.toDoubleOrNull() ?: throw BackupFormatException())
        } else {
            values.put(column, raw.toLongOrNull() ?: throw BackupFormatException())
        }
    }

    /**
     * The cursor's storage type picks the JSON form: integers and floats stay numbers, text stays
     * a string, and blobs become a Base64 object that putCell decodes.
     */
    private fun cellJson(cursor: Cursor, index: Int): JsonElement = when (cursor.getType(index)) {
        Cursor.FIELD_TYPE_NULL -> JsonNull.INSTANCE
        Cursor.FIELD_TYPE_INTEGER -> JsonPrimitive(cursor.getLong(index))
        Cursor.FIELD_TYPE_FLOAT -> JsonPrimitive(cursor.getDouble(index))
        // A null text or blob is written as an empty string or an empty Base64 value.
        Cursor.FIELD_TYPE_STRING -> JsonPrimitive(cursor.getString(index).orEmpty())
        Cursor.FIELD_TYPE_BLOB -> JsonObject().apply {
            addProperty(
                "b",
                Base64.encodeToString(cursor.getBlob(index) ?: ByteArray(0), Base64.NO_WRAP),
            )
        }
        else -> JsonNull.INSTANCE
    }

    private fun columnNames(db: SQLiteDatabase, table: String): Set<String> {
        val columns = LinkedHashSet<String>()
        db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
            val index = cursor.getColumnIndexOrThrow("name")
            while (cursor.moveToNext()) {
                val column = cursor.getString(index) ?: continue
                if (column.matches(TABLE_NAME)) columns += column
            }
        }
        return columns
    }

    private fun userTables(db: SQLiteDatabase): List<String> {
        val tables = ArrayList<String>()
        // Results come in sqlite_master rowid order. The prefix filter in isUserTable drops
        // SQLite's own tables and android_ tables.
        db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY rowid", null)
            .use { cursor ->
                val index = cursor.getColumnIndexOrThrow("name")
                while (cursor.moveToNext()) {
                    val name = cursor.getString(index) ?: continue
                    if (isUserTable(name)) tables.add(name)
                }
            }
        return tables
    }

    private fun schemaObjects(db: SQLiteDatabase): JsonArray {
        val objects = JsonArray()
        db.rawQuery(
            """
            SELECT name, sql FROM sqlite_master
            WHERE sql IS NOT NULL AND type IN ('index', 'trigger', 'view')
            ORDER BY rowid
            """.trimIndent(),
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(0) ?: continue
                val sql = cursor.getString(1) ?: continue
                // Automatic indexes have null sql and are excluded by the query. Names that are
                // not identifiers, reserved prefixes and SQL rejected by isSafeCreate are skipped
                // quietly here, whereas restore aborts on them.
                if (!name.matches(TABLE_NAME) || name.startsWith("sqlite_") || name.startsWith("android_")) continue
                if (!isSafeCreate(sql)) continue
                objects.add(JsonObject().apply {
                    addProperty("name", name)
                    addProperty("sql", sql)
                })
            }
        }
        return objects
    }

    /**
     * Returns null when no table row exists or its sql is null.
     */
    private fun createSql(db: SQLiteDatabase, table: String): String? =
        db.rawQuery(
            "SELECT sql FROM sqlite_master WHERE type = 'table' AND name = ?",
            arrayOf(table),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }

    private fun tableExists(db: SQLiteDatabase, table: String): Boolean =
        objectExists(db, table, "table")

    /**
     * With type null, a name clash with any kind of object counts as existing; applyObjects uses
     * this to skip recreating objects.
     */
    private fun objectExists(db: SQLiteDatabase, name: String, type: String? = null): Boolean =
        db.rawQuery(
            if (type == null) {
                "SELECT 1 FROM sqlite_master WHERE name = ? LIMIT 1"
            } else {
                "SELECT 1 FROM sqlite_master WHERE type = ? AND name = ? LIMIT 1"
            },
            if (type == null) arrayOf(name) else arrayOf(type, name),
        ).use { it.moveToFirst() }

    /**
     * sqlite_sequence exists only when some table uses AUTOINCREMENT; clearing it resets those
     * counters. The SQLException raised when the table is absent is ignored.
     */
    private fun clearUserData(db: SQLiteDatabase) {
        for (table in userTables(db)) db.delete(table, null, null)
        try {
            db.delete("sqlite_sequence", null, null)
        } catch (_: SQLException) {}
    }

    private fun isUserTable(name: String) =
        name.matches(TABLE_NAME) && !name.startsWith("sqlite_") && !name.startsWith("android_")

    /**
     * use closes the gzip stream, which writes the trailer, before `also` returns the buffer for
     * toByteArray.
     */
    private fun gzip(bytes: ByteArray): ByteArray =
        ByteArrayOutputStream().also { out ->
            GZIPOutputStream(out).use { it.write(bytes) }
        }.toByteArray()

    /** Распаковка с лимитом объёма: защита от gzip-бомб и чрезмерно больших архивов. */
    private fun gunzip(bytes: ByteArray): ByteArray =
        try {
            // The cap counts decompressed bytes and is checked before each write, so the output
            // never grows past MAX_JSON_BYTES, which is 268,435,456 bytes.
            GZIPInputStream(ByteArrayInputStream(bytes)).use { gz ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(BUF)
                var total = 0
                while (true) {
                    val n = gz.read(buf)
                    if (n < 0) break
                    total += n
                    if (total > MAX_JSON_BYTES) throw BackupFormatException()
                    out.write(buf, 0, n)
                }
                out.toByteArray()
            }
        } catch (e: BackupFormatException) {
            throw e
        } catch (_: Exception) {
            throw BackupFormatException()
        }

    private const val BUF = 8192
    private const val MAX_JSON_BYTES = 256 * 1024 * 1024

    /**
     * Used for table, column and object names, which are also placed directly into SQL text.
     */
    private val TABLE_NAME = Regex("^[A-Za-z_][A-Za-z0-9_]*$")
    private val CREATE_PREFIX = Regex(
        """^CREATE\s+(UNIQUE\s+)?(TABLE|INDEX|TRIGGER|VIEW|VIRTUAL\s+TABLE)\b""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Export writes only FORMAT_SCHEMA; FORMAT_ROWS is accepted on import.
     */
    private const val FORMAT_SCHEMA = 2
    private const val FORMAT_ROWS = 1
}
