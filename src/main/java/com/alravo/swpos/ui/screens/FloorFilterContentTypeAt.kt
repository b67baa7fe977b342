/*
 * Maps a list index to its item's contentType; the index must lie within items.
 */
package com.alravo.swpos.ui.screens

class FloorFilterContentTypeAt(
	private val contentType: (Any?) -> Any?,
	private val items: List<Any?>,
) : (Int) -> Any? {
	override fun invoke(index: Int) = contentType(items[index])
}
