/*
 * Index-based content type lookup that fetches the row at the index and asks the per-row function.
 */
package com.alravo.swpos.ui.screens

internal class SeamlessItemGridContentType(
    private val contentType: (ItemRow) -> Any?,
    private val items: List<ItemRow>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
