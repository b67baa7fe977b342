/*
 * Item-to-key function that ignores its argument and always returns null.
 */
package com.alravo.swpos.ui.screens

object CartSummaryItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
