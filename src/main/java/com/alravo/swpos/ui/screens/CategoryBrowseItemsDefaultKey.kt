/*
 * Item-to-key function that ignores its argument and always returns null.
 */
package com.alravo.swpos.ui.screens

object CategoryBrowseItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
