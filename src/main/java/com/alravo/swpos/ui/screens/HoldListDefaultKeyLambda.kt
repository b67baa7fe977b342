/*
 * Default key function for the hold list, which ignores whatever item it is given.
 */
package com.alravo.swpos.ui.screens

/** Returns null for every item. */
object HoldListDefaultKeyLambda : kotlin.jvm.functions.Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? =
        null
}
