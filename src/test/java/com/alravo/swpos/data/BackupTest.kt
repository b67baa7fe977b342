package com.alravo.swpos.data

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.work.WorkInfo
import com.alravo.swpos.StandInTest
import com.alravo.swpos.work.AutoBackupWorker
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.time.LocalDate
import java.util.zip.ZipInputStream

/** MediaStore's Downloads as far as the app uses it: rows in SQLite, each file's bytes in a folder. */
class FakeDownloads : ContentProvider() {
    /**
     * An in-memory SQLite database made in onCreate; its rows last only as long as this provider.
     */
    private lateinit var rows: SQLiteDatabase
    /**
     * Lazy, because context is not attached until the provider is set up; each row's bytes live in
     * a file named by its _id.
     */
    private val dir by lazy { File(context!!.cacheDir, "downloads").apply { mkdirs() } }
    override fun onCreate(): Boolean {
        rows = SQLiteDatabase.create(null)
        // _id INTEGER PRIMARY KEY gives each insert a new id, used both in the returned URI and as
        // the file name.
        rows.execSQL("CREATE TABLE d (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT, relative_path TEXT, is_pending INTEGER, _size INTEGER, date_modified INTEGER)")
        return true
    }
    /**
     * Copies the values. A row given no date_modified takes one past the highest so far (1 on an
     * empty table), so it sorts as newest. After old backups dated 1..KEEP, the worker's file gets
     * KEEP+1.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentValues(values).let { v ->
        if (!v.containsKey("date_modified")) v.put("date_modified", DatabaseUtils.longForQuery(rows, "SELECT IFNULL(MAX(date_modified), 0) + 1 FROM d", null))
        ContentUris.withAppendedId(uri, rows.insert("d", null, v))
    }
    /**
     * The URI is not used to narrow the query: it searches the whole table with the caller's
     * selection and sort.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        rows.query("d", projection, selection, args, null, null, sort)
    /**
     * The caller's selection is not used; the row named by the URI's last segment is updated, such
     * as a pending flag being cleared.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        rows.update("d", values, "_id = ?", arrayOf(uri.lastPathSegment))
    /**
     * Removes the row and then its file.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) =
        rows.delete("d", "_id = ?", arrayOf(uri.lastPathSegment)).also { file(uri).delete() }
    override fun getType(uri: Uri): String? = null
    /**
     * parseMode turns "w" into write-only with create and truncate, so writing to a new row's URI
     * makes its file.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    fun file(uri: Uri) = File(dir, uri.lastPathSegment!!)
    /**
     * Display names from oldest to newest by date_modified; each List step advances the cursor one
     * row.
     */
    fun names(): List<String> = rows.rawQuery("SELECT _display_name FROM d ORDER BY date_modified", null).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BackupTest : StandInTest() {
    /**
     * db is fetched again on each use, so counts after deleteAndReset read the reset database.
     */
    private fun count(table: String) = DatabaseUtils.queryNumEntries(db, table)

    @Test
    fun encryptedBackupIsReadBackAndRestoredIntoAnEmptiedDatabase() {
        // Synced first so the catalog tables have rows, and the sale is uploaded so it carries a
        // server id that the restore must keep.
        syncCatalog()
        val sale = recordSale(line(2, "Chicken Shawarma", 1.2, 2), payments = listOf("Cash" to 2.64))
        assertTrue(upload(sale))
        val before = listOf("items", "customers", "price_rules", "local_sales", "restaurant_tables").map(::count)
        val file = DatabaseBackup.exportEncrypted(db)
        assertEquals("SWBK", String(file, 0, 4, Charsets.US_ASCII))
        val json = DatabaseBackup.readPayload(file)
        // Empties the database; the later reads reach the new one through the db getter.
        SwposDbHelper.deleteAndReset(ctx)
        assertEquals(0L, count("local_sales"))
        DatabaseBackup.restore(db, json)
        assertEquals(before, listOf("items", "customers", "price_rules", "local_sales", "restaurant_tables").map(::count))
        assertEquals(sales.getSale(db, sale)!!.serverSaleId, standIn.state.sales.keys.single())
    }

    @Test
    fun autoBackupKeepsTheNewestFilesAndSalesExportWritesAWorkbook() {
        // Registered under MediaStore.AUTHORITY, so ctx.contentResolver's Downloads calls reach
        // this fake.
        val downloads = Robolectric.setupContentProvider(FakeDownloads::class.java, MediaStore.AUTHORITY)
        val resolver = ctx.contentResolver
        // A day of older automatic backups already lies in Download/swbk.
        repeat(AutoBackup.KEEP) { n ->
            resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply {
                // Dates 1..KEEP, so the backup written later (KEEP+1) is the newest and old-0 the
                // oldest.
                put("_display_name", "swpos-auto-old-$n.sw"); put("relative_path", "Download/swbk/"); put("is_pending", 0); put("date_modified", n + 1)
            })
        }
        recordSale(line(2, "Chicken Shawarma", 1.2, 2), payments = listOf("Cash" to 2.4))
        // Auto backup is off by default: the worker succeeds but writes nothing, and the count
        // stays KEEP.
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(AutoBackupWorker::class.java)) // disabled: nothing written
        assertEquals(AutoBackup.KEEP, downloads.names().size)
        AppPreferencesStore(ctx).setAutoBackupEnabled(true)
        // Once enabled, the worker adds one file (KEEP+1) and prunes one, leaving KEEP. The pruned
        // one must be old-0, the oldest.
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(AutoBackupWorker::class.java))
        val names = downloads.names()
        assertEquals(AutoBackup.KEEP, names.size)
        assertTrue(names.last(), names.last().matches(Regex("swpos-auto-\\d{8}-\\d{6}\\.sw")))
        assertEquals("swpos-auto-old-1.sw", names.first()) // the oldest one was pruned
        // listSwBackups must put the newest first, since its first entry equals the last name by
        // date.
        val newest = PublicDownload.listSwBackups(ctx).first()
        assertEquals(names.last(), newest.displayName)
        // Read back through the resolver, which opens the fake's file for that row.
        val restored = DatabaseBackup.readPayload(resolver.openInputStream(Uri.parse(newest.uri))!!.use { it.readBytes() })
        SwposDbHelper.deleteAndReset(ctx)
        DatabaseBackup.restore(db, restored)
        assertEquals(1L, count("local_sales"))

        // The workbook is checked below to hold the one local sale, which was never uploaded.
        val workbook = SalesBatchExporter.build(db, SalesBatchFilter(LocalDate.now().plusDays(1), LocalDate.now().minusDays(1), unsyncedOnly = true))
        PublicDownload.save(ctx, "sales.xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", workbook)
        // Found by display name, then read back to confirm the saved bytes equal the built
        // workbook.
        val saved = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf("_id"), "_display_name = ?", arrayOf("sales.xlsx"), null)!!
            .use { it.moveToFirst(); ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, it.getLong(0)) }
        assertArrayEquals(workbook, resolver.openInputStream(saved)!!.use { it.readBytes() })
        // An xlsx file is a zip; each entry is mapped from its name to its text.
        val entries = ZipInputStream(workbook.inputStream()).use { z -> generateSequence { z.nextEntry }.associate { it.name to z.readBytes().decodeToString() } }
        val sheet = entries.getValue("xl/worksheets/sheet1.xml")
        listOf("<v>1.2</v>", "<v>2.4</v>", "Cash").forEach { assertTrue(it, sheet.contains(it)) } // no catalog: untaxed
    }

    @Test
    fun onlyIntactBackupsOfAKnownFormatAreAccepted() {
        val good = DatabaseBackup.exportEncrypted(db)
        // Builds payloads in the layers readPayload undoes, JSON gzipped inside BackupCipher, so
        // each later case gets through those layers and fails only on its JSON.
        fun sealed(json: String) = BackupCipher.encrypt(java.io.ByteArrayOutputStream().also { o ->
            java.util.zip.GZIPOutputStream(o).use { it.write(json.toByteArray()) } }.toByteArray())
        listOf(
            "not a backup".toByteArray(),
            good.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }, // tag no longer matches
            good.copyOf().also { it[4] = 9 }, // unknown version
            BackupCipher.encrypt("plain, not gzip".toByteArray()),
            sealed("[1, 2]"),
            sealed("""{"format": 3, "tables": {}}"""),
            sealed("""{"format": 2}"""),
        ).forEachIndexed { i, bytes ->
            try { DatabaseBackup.readPayload(bytes); fail("case $i was accepted") } catch (_: BackupFormatException) {}
        }
        // The unaltered export still reads back, and its JSON carries format 2; format 3 is
        // refused above.
        assertTrue(String(DatabaseBackup.readPayload(good)).contains("\"format\":2"))
    }
}
