/*
 * Register entry whose fields all have defaults, so partial data still constructs.
 */
package com.alravo.swpos.network

data class RegisterDto(
    val register_id: Int = 0,
    val location_id: Int? = null,
    val name: String? = null,
    val terminal_id: Int? = null
)
