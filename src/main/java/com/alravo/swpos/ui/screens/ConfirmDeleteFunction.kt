/*
 * Wraps a HoldListViewModel as a zero-argument function that calls its confirmDelete method, for
 * places that expect a Function0.
 */
package com.alravo.swpos.ui.screens

import kotlin.jvm.internal.FunctionReferenceImpl

private class ConfirmDeleteFunction(receiver: Any) :
    FunctionReferenceImpl(0, receiver, HoldListViewModel::class.java, "confirmDelete", "confirmDelete()V", 0),
    kotlin.jvm.functions.Function0<Any?> {
    override fun invoke(): Any? {
        return (receiver as HoldListViewModel).confirmDelete()
    }
}
