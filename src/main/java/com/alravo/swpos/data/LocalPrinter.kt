/*
 * Holds one saved printer's connection settings and decides, from its normalized type, whether the
 * details that type needs are filled in.
 */
package com.alravo.swpos.data

data class LocalPrinter(
    val id: Long = 0,
    val name: String,
    val type: String,
    val ip: String? = null,
    val port: Int = DEFAULT_PORT,
    val btAddress: String? = null,
    val btName: String? = null,
    val isCustomerPrinter: Boolean = false,
    val sortOrder: Int = 0
) {
    /**
     * Built-in needs nothing, Bluetooth needs an address, and any other type, including unknown
     * ones, needs an IP. The port is never checked.
     */
    val isConfigured: Boolean
        get() {
            val t = PrinterConfigStore.normalizeType(type)
            return when (t) {
                "builtin" -> true
                "bluetooth" -> !btAddress.isNullOrBlank()
                else -> !ip.isNullOrBlank()
            }
        }

    companion object {
        const val DEFAULT_PORT = 9100
    }
}
