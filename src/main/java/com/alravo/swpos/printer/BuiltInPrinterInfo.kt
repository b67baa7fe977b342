/*
 * Pairs the printer route with the name shown for it.
 */
package com.alravo.swpos.printer

/** A detected on-device printer and its display label. */
data class BuiltInPrinterInfo(
    val kind: Kind,
    val label: String
) {
    enum class Kind { SUNMI, USB }
}
