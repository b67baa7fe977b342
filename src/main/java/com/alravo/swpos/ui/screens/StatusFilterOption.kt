/*
 * Pairs a filter value with its label resource; visible only within this file.
 */
package com.alravo.swpos.ui.screens

private data class StatusFilterOption(val value: String, val labelRes: Int)
