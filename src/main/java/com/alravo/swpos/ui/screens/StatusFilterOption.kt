/*
 * Pairs a sales status filter value with its label resource.
 */
package com.alravo.swpos.ui.screens

internal data class StatusFilterOption(val value: String, val labelRes: Int)
