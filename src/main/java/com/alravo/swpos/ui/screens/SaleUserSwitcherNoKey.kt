/*
 * Item key function that returns null for every item it is given.
 */
package com.alravo.swpos.ui.screens

object SaleUserSwitcherNoKey : (Any) -> Nothing? {
    override fun invoke(it: Any): Nothing? = null
}
