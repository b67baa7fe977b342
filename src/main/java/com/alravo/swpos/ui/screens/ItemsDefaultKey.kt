/*
 * Key function that ignores its argument and always returns null.
 */
package com.alravo.swpos.ui.screens

private object ItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
