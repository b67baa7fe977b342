package com.alravo.swpos.pager

/**
 * Token ↔ 商户关联状态；由 [TokenEvent] 驱动更新。
 */
data class TokenLink(
    val token: String? = null,
    val resUuid: String? = null,
    val linkedResUuid: String? = null,
    val deleteResUuid: String? = null,
    val loggedOut: Boolean = false,
    val retryUpsert: Boolean = false,
    val retryDelete: Boolean = false,
)
