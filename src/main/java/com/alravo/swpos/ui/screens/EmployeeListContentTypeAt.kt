/*
 * Maps a grid index to the content type of the EmployeeRow at that position.
 */
package com.alravo.swpos.ui.screens

class EmployeeListContentTypeAt(
    private val contentType: (EmployeeRow) -> Any?,
    private val items: List<EmployeeRow>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
