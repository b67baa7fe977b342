/*
 * Returns null for every item, so all list items share one content type.
 */
package com.alravo.swpos.ui.screens

/** Content type used for every list item: always null. */
object NullItemLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
