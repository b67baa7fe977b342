package com.alravo.swpos.pager

/** Состояние пагера без Context. */
data class PagerSnapshot(
    val uuid: String,
    val number: String,
    val clientToken: String?,
    val status: Int,
    val callCount: Int,
    val lastCalledAtMillis: Long?,
    val acknowledged: Boolean,
    val acknowledgedAtMillis: Long?,
)
