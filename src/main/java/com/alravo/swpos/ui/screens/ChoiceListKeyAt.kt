/*
 * Turns a grid index into a key by applying the key function to items[index].
 */
package com.alravo.swpos.ui.screens

class ChoiceListKeyAt(
    private val key: (item: Pair<Int, String>) -> Any,
    private val items: List<Pair<Int, String>>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
