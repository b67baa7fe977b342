/*
 * Index-based content-type lookup that reads the ticket at the index and applies contentType to
 * it.
 */
package com.alravo.swpos.ui.screens

internal class TicketTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<MenuOrderTicket>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        val item = items[p1]
        return contentType(item)
    }
}
