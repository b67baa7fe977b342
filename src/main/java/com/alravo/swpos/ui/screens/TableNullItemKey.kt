/*
 * Lambda key function that returns null for any argument it receives.
 */
package com.alravo.swpos.ui.screens

internal val TableNullItemKey = { _: Any? -> null }
