/*
 * Turns a grid index into a key by applying the key function to that EmployeeRow.
 */
package com.alravo.swpos.ui.screens

class EmployeeListKeyAt(
    private val key: (item: EmployeeRow) -> Any,
    private val items: List<EmployeeRow>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
