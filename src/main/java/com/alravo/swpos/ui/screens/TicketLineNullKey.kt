/*
 * Key function that returns null for any item it is given.
 */
package com.alravo.swpos.ui.screens

private object TicketLineNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
