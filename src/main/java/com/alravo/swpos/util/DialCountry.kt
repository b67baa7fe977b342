/*
 * A dialing-code country whose flag emoji is derived from its ISO code.
 */
package com.alravo.swpos.util

data class DialCountry(
    val iso: String,
    val dialCode: String,
    val nameEn: String,
) {
    val flag: String get() = PhoneDigits.flagEmoji(iso)
}
