/*
 * Maps a grid index to a key by reading the ticket at that index and applying the key function to
 * it.
 */
package com.alravo.swpos.ui.screens

internal class TicketKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<MenuOrderTicket>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        val item = items[p1]
        return key(item)
    }
}
