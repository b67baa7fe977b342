/*
 * Key function that returns null for every item, whatever it is given.
 */
package com.alravo.swpos.ui.screens

internal class SyncTabNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
