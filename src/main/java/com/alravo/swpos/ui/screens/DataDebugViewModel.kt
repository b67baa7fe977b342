/*
 * Backs a debug screen that browses the app's SQLite database. On creation it lists the user
 * tables with their row counts on the IO dispatcher, then loads a preview of the first table.
 * Selecting a table clears the visible rows and starts another background load, and that result is
 * applied only if the table is still selected. All results go into one state flow that the UI
 * observes, and the query text is only stored in that state.
 */
package com.alravo.swpos.ui.screens

import android.app.Application
import android.database.Cursor
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alravo.swpos.data.SwposDbHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Caps the preview rows per table, while rowCount still reports the full COUNT(*), so a 5,000-row
 * table shows 200 rows with a count of 5,000.
 */
private const val ROW_PREVIEW_LIMIT = 200

// Table names are interpolated into SQL, so only plain identifiers are accepted.
private val TABLE_NAME_PATTERN = Regex("[A-Za-z_][A-Za-z0-9_]*")

class DataDebugViewModel(application: Application) : AndroidViewModel(application) {

    private val dbHelper = SwposDbHelper.getInstance(application)
    private val _uiState = MutableStateFlow(DataDebugUiState())
    val uiState: StateFlow<DataDebugUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            val catalog = withContext(Dispatchers.IO) { loadTableCatalog() }
            // An empty database gives an empty selection, so isLoading is cleared instead of
            // querying a table.
            val selected = catalog.names.firstOrNull().orEmpty()
            _uiState.update {
                it.copy(
                    tableNames = catalog.names,
                    tableCounts = catalog.counts,
                    selectedTable = selected,
                    isLoading = selected.isNotEmpty(),
                )
            }
            if (selected.isNotEmpty()) loadSelectedTable(selected)
            else _uiState.update { it.copy(isLoading = false) }
        }
    }

    fun selectTable(name: String) {
        // Re-selecting the current table does nothing once it has loaded, but while a load is
        // still running the same name starts another load.
        if (name == _uiState.value.selectedTable && !_uiState.value.isLoading) return
        // The reset makes the UI show a loading state at once, with the count seeded from the
        // catalog; tables the name filter skipped start at 0.
        _uiState.update {
            it.copy(
                selectedTable = name,
                rows = emptyList(),
                rowCount = it.tableCounts[name] ?: 0,
                columnNames = emptyList(),
                query = "",
                isLoading = true,
            )
        }
        viewModelScope.launch { loadSelectedTable(name) }
    }

    fun onQueryChange(query: String) {
        _uiState.update { it.copy(query = query) }
    }

    private suspend fun loadSelectedTable(name: String) {
        val snapshot = try {
            withContext(Dispatchers.IO) { queryTable(name) }
        } catch (_: IllegalArgumentException) {
            // A name outside the pattern cannot be previewed, so the loading state is cleared.
            if (_uiState.value.selectedTable == name) _uiState.update { it.copy(isLoading = false) }
            return
        }
        // Ignore results for a table that is no longer selected.
        if (_uiState.value.selectedTable == name) {
            // Merges the fresh count into tableCounts so the table list shows the latest COUNT(*)
            // for the table just loaded.
            _uiState.update {
                it.copy(
                    rows = snapshot.rows,
                    rowCount = snapshot.rowCount,
                    columnNames = snapshot.columnNames,
                    tableCounts = it.tableCounts + (name to snapshot.rowCount),
                    isLoading = false,
                )
            }
        }
    }

    private fun loadTableCatalog(): TableCatalog {
        val db = dbHelper.readableDatabase
        val names = db.rawQuery(
            """
            SELECT name FROM sqlite_master
            WHERE type='table'
              AND name NOT LIKE 'sqlite_%'
              AND name NOT LIKE 'android_metadata'
            ORDER BY name
            """.trimIndent(),
            null,
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(cursor.getString(0))
            }
        }

        // Names that fail the pattern stay in the list but get no count, because counting needs
        // the name placed directly into the SQL text.
        val counts = names
            .filter { it.matches(TABLE_NAME_PATTERN) }
            .associateWith { table ->
                db.rawQuery("SELECT COUNT(*) FROM \"$table\"", null).use { cursor ->
                    if (cursor.moveToFirst()) cursor.getInt(0) else 0
                }
            }

        return TableCatalog(names = names, counts = counts)
    }

    private fun queryTable(name: String): TableSnapshot {
        // Throws IllegalArgumentException for a name outside the pattern, such as one containing a
        // hyphen or space.
        require(name.matches(TABLE_NAME_PATTERN)) { "Invalid table name: $name" }
        // Double quotes make SQLite read the name as an identifier, so a table named after a
        // keyword still works.
        val quoted = "\"$name\""
        val db = dbHelper.readableDatabase

        val rowCount = db.rawQuery("SELECT COUNT(*) FROM $quoted", null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }

        return db.rawQuery("SELECT * FROM $quoted LIMIT $ROW_PREVIEW_LIMIT", null).use { cursor ->
            val columns = cursor.columnNames.toList()
            // Each row becomes a map from column name to text, and toMap keeps the cursor's column
            // order.
            val rows = buildList {
                while (cursor.moveToNext()) {
                    add(
                        columns.mapIndexed { index, column ->
                            column to cursorValue(cursor, index)
                        }.toMap()
                    )
                }
            }
            TableSnapshot(columnNames = columns, rows = rows, rowCount = rowCount)
        }
    }

    private fun cursorValue(cursor: android.database.Cursor, index: Int): String? {
        // SQL NULL stays Kotlin null, and a blob is shown by its size, so a 16-byte blob appears
        // as "[BLOB 16 bytes]". Integers and floats come back as text through getString.
        if (cursor.isNull(index)) return null
        return when (cursor.getType(index)) {
            android.database.Cursor.FIELD_TYPE_BLOB -> "[BLOB ${cursor.getBlob(index)?.size ?: 0} bytes]"
            else -> cursor.getString(index)
        }
    }

    // Carries a table's preview from the IO thread back to the state update in one value.
    private data class TableSnapshot(
        val columnNames: List<String>,
        val rows: List<Map<String, String?>>,
        val rowCount: Int,
    )

    private data class TableCatalog(
        val names: List<String>,
        val counts: Map<String, Int>,
    )
}
