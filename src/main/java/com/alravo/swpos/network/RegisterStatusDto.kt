/*
 * Register drawer state: tracking flag, open status and opener, plus string-keyed totals from
 * opening through expected closeout.
 */
package com.alravo.swpos.network

/**
 * The lists and previous_closings default to empty, while the other maps and the flags default to
 * null, so readers must check those for null.
 */
data class RegisterStatusDto(
    val register_id: Int = 0,
    val tracking_enabled: Boolean? = null,
    val open: Boolean? = null,
    val register_log_id: Int? = null,
    val employee_id_open: Int? = null,
    val shift_start: String? = null,
    val track_payment_types: List<String> = emptyList(),
    val previous_closings: Map<String, Double> = emptyMap(),
    val denominations: List<RegisterDenominationDto> = emptyList(),
    val open_amounts: Map<String, Double>? = null,
    val payment_sales: Map<String, Double>? = null,
    val additions: Map<String, Double>? = null,
    val subtractions: Map<String, Double>? = null,
    val expected_closeout: Map<String, Double>? = null
)
