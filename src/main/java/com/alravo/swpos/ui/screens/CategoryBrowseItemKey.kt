/*
 * Turns a grid position into a key by applying key to items[index].
 */
package com.alravo.swpos.ui.screens

class CategoryBrowseItemKey(
    val key: (Any?) -> Any,
    val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
