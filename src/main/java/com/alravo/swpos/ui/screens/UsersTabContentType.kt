/*
 * Maps a list index to a user row's content type by looking up the row and applying contentType.
 */
package com.alravo.swpos.ui.screens

internal class UsersTabContentType(
    private val contentType: (SettingsUserRow) -> Any?,
    private val items: List<SettingsUserRow>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
