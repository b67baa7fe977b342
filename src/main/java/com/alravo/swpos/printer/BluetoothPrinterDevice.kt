package com.alravo.swpos.printer

/** A paired Bluetooth device; [address] is what [BluetoothPrinter] connects to. */
data class BluetoothPrinterDevice(val name: String, val address: String)
