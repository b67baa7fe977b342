package com.alravo.swpos.ui.screens

import android.app.Application
import com.alravo.swpos.printer.BluetoothPrinter
import com.alravo.swpos.printer.BluetoothPrinterDevice

/** Dispositivos Bluetooth emparejados. */
suspend fun loadBondedBluetoothDevices(app: Application): List<BluetoothPrinterDevice> = BluetoothPrinter.bondedDevices(app)
