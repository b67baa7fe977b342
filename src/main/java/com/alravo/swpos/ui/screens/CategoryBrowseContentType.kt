/*
 * Turns a grid position into a content type by applying contentType to items[index].
 */
package com.alravo.swpos.ui.screens

class CategoryBrowseContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
