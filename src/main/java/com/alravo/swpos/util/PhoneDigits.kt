/*
 * Cleans up phone input for POS fields by stripping everything but digits, looking up dial codes
 * in a fixed country list and building numbers that start with the country code. A lookup that
 * finds no match returns the first list entry, so callers always get a country.
 */
package com.alravo.swpos.util

import java.util.Locale

/** Dial codes and helpers for POS phone fields. */
object PhoneDigits {

    const val DEFAULT_COUNTRY_ISO = "BH"
    const val DEFAULT_COUNTRY_CODE = "973"

    /**
     * Order matters, because the first entry is the fallback for both lookups.
     */
    val COUNTRIES: List<DialCountry> = listOf(
        DialCountry("BH", "973", "Bahrain"),
        DialCountry("KW", "965", "Kuwait"),
        DialCountry("OM", "968", "Oman"),
        DialCountry("QA", "974", "Qatar"),
        DialCountry("SA", "966", "Saudi Arabia"),
        DialCountry("AE", "971", "United Arab Emirates"),
        DialCountry("EG", "20", "Egypt"),
        DialCountry("IQ", "964", "Iraq")
    )

    fun digitsOnly(raw: String?): String =
        (raw ?: "").filter { it.isDigit() }

    fun flagEmoji(iso: String): String {
        val code = iso.trim().uppercase(Locale.US)
        // Input that is not exactly two characters after trimming gives an empty string.
        if (code.length != 2) return ""
        return buildString {
            code.forEach { c ->
                if (c in 'A'..'Z') {
                    // Each letter becomes 0x1F1E6 plus its offset in the alphabet, so "BH" uses
                    // offsets 1 and 7, and non-letters are skipped.
                    appendCodePoint(0x1F1E6 + (c.code - 'A'.code))
                }
            }
        }
    }

    fun countryForIso(iso: String?): DialCountry {
        val key = iso?.trim()?.uppercase(Locale.US)
        // Matching ignores case and surrounding spaces, and null or unknown codes return the first
        // entry.
        return COUNTRIES.firstOrNull { it.iso == key } ?: COUNTRIES.first()
    }

    fun countryForDialCode(dialCode: String?): DialCountry {
        // Non-digits are dropped first, so "+973" matches "973".
        val key = digitsOnly(dialCode)
        return COUNTRIES.firstOrNull { it.dialCode == key } ?: COUNTRIES.first()
    }

    fun dialCodeForCountry(currencyCountry: String?): String =
        countryForIso(currencyCountry).dialCode

    /**
     * Returns the number as plain digits prefixed with the country code.
     * Strips leading 0 from the local part.
     */
    fun toWhatsAppMobile(countryCode: String?, localOrFullNumber: String?): String {
        val local = digitsOnly(localOrFullNumber)
        if (local.isEmpty()) return ""
        // A leading "00" is dropped so that a fully dialed number can be checked against the
        // country code.
        val normalizedLocal = if (local.startsWith("00")) local.removePrefix("00") else local
        val cc = digitsOnly(countryCode).ifBlank { DEFAULT_COUNTRY_CODE }
        // With cc "973", the input "0097336123456" stays "97336123456", while "036123456" becomes
        // "973" + "36123456".
        return if (normalizedLocal.startsWith(cc)) {
            normalizedLocal
        } else {
            cc + normalizedLocal.trimStart('0')
        }
    }
}
