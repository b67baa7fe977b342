/*
 * Keeps the single (legacy) receipt printer in a private SharedPreferences file: its type, the IP
 * and port of a network printer, or the address of a Bluetooth printer. The type is normalized
 * both when stored and when read, so only "builtin", "bluetooth" and "network" ever come out.
 */
package com.alravo.swpos.data

import android.content.Context
import android.content.SharedPreferences

class PrinterConfigStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    /** A missing or unknown stored type reads back as "network". */
    fun getType(): String = normalizeType(prefs.getString(KEY_TYPE, null))

    fun getIp(): String? = prefs.getString(KEY_IP, null)?.trim()?.takeIf { it.isNotBlank() }

    /** Null when no positive port is stored; callers then use 9100. */
    fun getPort(): Int? = prefs.getInt(KEY_PORT, 0).takeIf { it > 0 }

    fun getBluetoothAddress(): String? = prefs.getString(KEY_BT_ADDRESS, null)?.trim()?.takeIf { it.isNotBlank() }

    /**
     * Same rule as LocalPrinter.isConfigured: built-in needs nothing, Bluetooth needs an address and
     * a network printer needs an IP.
     */
    fun isConfigured(): Boolean = when (getType()) {
        TYPE_BUILTIN -> true
        TYPE_BLUETOOTH -> getBluetoothAddress() != null
        else -> getIp() != null
    }

    /** Stores the whole printer at once; a null or non-positive port is removed. */
    fun saveConfig(type: String, ip: String?, port: Int?, bluetoothAddress: String?) {
        val edit = prefs.edit()
            .putString(KEY_TYPE, normalizeType(type))
            .putString(KEY_IP, ip?.trim().orEmpty())
            .putString(KEY_BT_ADDRESS, bluetoothAddress?.trim().orEmpty())
        if (port != null && port > 0) edit.putInt(KEY_PORT, port) else edit.remove(KEY_PORT)
        edit.apply()
    }

    fun clearAll() {
        prefs.edit().clear().apply()
    }

    companion object {
        const val TYPE_BUILTIN = "builtin"
        const val TYPE_BLUETOOTH = "bluetooth"
        const val TYPE_NETWORK = "network"

        private const val PREFS_FILE = "swpos_printer_config"
        private const val KEY_TYPE = "printer_type"
        private const val KEY_IP = "printer_ip"
        private const val KEY_PORT = "printer_port"
        private const val KEY_BT_ADDRESS = "bt_address"

        /**
         * Case, spaces, dashes and underscores are ignored, so "Built-in" reads as "builtin"; every
         * other value, null included, is a network printer.
         */
        fun normalizeType(type: String?): String = when (type.orEmpty().lowercase().filter { it.isLetter() }) {
            TYPE_BUILTIN -> TYPE_BUILTIN
            TYPE_BLUETOOTH -> TYPE_BLUETOOTH
            else -> TYPE_NETWORK
        }
    }
}
