/*
 * Identifiers for the point-of-sale strip actions, visible only within this module.
 */
package com.alravo.swpos.ui.screens

internal enum class PosStripId { HOME, HOLD_LIST, SALES_LIST, RETURN, CLOSING }
