/*
 * Draws one backup-file row in a lazy list and reports that row's file to onChoose when the row is
 * chosen.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.alravo.swpos.data.SwBackupFile

internal class SwBackupPickerItem(
    private val items: List<SwBackupFile>,
    private val onChoose: (SwBackupFile) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be inside items, or the lookup throws.
        val item = items[index]
        SwBackupFileRow(item, { onChoose(item) })
    }
}
