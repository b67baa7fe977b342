/*
 * Copies each error-log list a flow emits into the settings UI state, replacing only
 * errorLogs and keeping every other field.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.util.AppErrorLogEntry
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ErrorLogCollector(private val viewModel: SettingViewModel) : FlowCollector<List<AppErrorLogEntry>> {
    override suspend fun emit(entries: List<AppErrorLogEntry>) = viewModel._uiState.update { it.copy(errorLogs = entries) }
}
