/*
 * Content-type function that returns null for every category grid item.
 */
package com.alravo.swpos.ui.screens

/** Default content type: every item has none. */
internal object CategoryTileGridNoType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
