/*
 * Maps a grid index to the content type of the item at that position.
 */
package com.alravo.swpos.ui.screens

class ChoiceListContentTypeAt(
    private val contentType: (Pair<Int, String>) -> Any?,
    private val items: List<Pair<Int, String>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
