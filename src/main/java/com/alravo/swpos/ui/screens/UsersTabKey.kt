/*
 * Maps a lazy-list index to a user row's key by applying key to that row.
 */
package com.alravo.swpos.ui.screens

internal class UsersTabKey(
    private val key: (SettingsUserRow) -> Any,
    private val items: List<SettingsUserRow>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
