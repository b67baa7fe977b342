package com.alravo.swpos.ui.screens

/** Pending add-qty rule popup. */
data class RulePrompt(val lineKey: String, val addQty: Int, val ruleName: String)
