/*
 * Holds one table choice: a key, a display name and a nullable UUID.
 */
package com.alravo.swpos.ui.screens

data class OrderTableOption(
    val key: String,
    val name: String,
    val uuid: String?
)
