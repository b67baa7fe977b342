/*
 * Draws one user row per lazy-list index and wires its access and sync actions to the view model
 * for that user's id.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class UsersTabItem(
    private val items: List<SettingsUserRow>,
    private val state: SettingUiState,
    private val viewModel: SettingViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val u = items[index]
        // Sync is enabled only while no single-user sync and no full users sync is running; with
        // syncingUserId 5, only user 5 shows syncing and every row's sync is disabled.
        val syncingAny = state.syncingUserId != null
        val rowSyncing = state.syncingUserId == u.id
        val rowSyncEnabled = !syncingAny && !state.usersSyncing
        UserRow(
            user = u,
            syncing = rowSyncing,
            syncEnabled = rowSyncEnabled,
            onAccess = { viewModel.openUserAccess(u.id) },
            onSync = { viewModel.syncUser(u.id) }
        )
    }
}
