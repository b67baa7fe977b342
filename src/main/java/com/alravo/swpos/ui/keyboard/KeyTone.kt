/*
 * Visual categories of keyboard keys, including a shift-on state.
 */
package com.alravo.swpos.ui.keyboard

internal enum class KeyTone { Letter, Action, ShiftOn, Confirm }
