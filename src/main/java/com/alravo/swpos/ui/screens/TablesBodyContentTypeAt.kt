/*
 * Maps a list index to its item's contentType by looking up items[index].
 */
package com.alravo.swpos.ui.screens

class TablesBodyContentTypeAt(
	private val contentType: (Any?) -> Any?,
	private val items: List<Any?>,
) : (Int) -> Any? {
	override fun invoke(index: Int) = contentType(items[index])
}
