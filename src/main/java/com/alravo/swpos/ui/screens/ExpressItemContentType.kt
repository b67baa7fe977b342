/*
 * Reports a null content type for every list index it is asked about.
 */
package com.alravo.swpos.ui.screens

internal class ExpressItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
