/*
 * Display row for one pager, holding its call, acknowledgement, status, ringing and error state.
 */
package com.alravo.swpos.ui.screens

data class PagerRowUi(
    val uuid: String,
    val number: String,
    val clientToken: String?,
    val callCount: Int,
    val acknowledged: Boolean,
    val acknowledgedAtMillis: Long?,
    val lastCalledAtMillis: Long?,
    val status: Int,
    val ringing: Boolean = false,
    val error: String? = null
)
