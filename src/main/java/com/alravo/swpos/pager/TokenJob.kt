package com.alravo.swpos.pager

/**
 * 需要执行的注册动作。
 */
enum class TokenJob { None, Upsert, Delete }
