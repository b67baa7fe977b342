/*
 * Hands each BluetoothPrinterDevice passed to invoke straight to the captured view model's
 * onBluetoothDeviceSelected and does nothing else.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.printer.BluetoothPrinterDevice

internal class BluetoothDeviceSelectedReference(private val viewModel: SettingViewModel) : Function1<BluetoothPrinterDevice, Unit> {
    override fun invoke(localValue: BluetoothPrinterDevice) = viewModel.onBluetoothDeviceSelected(localValue)
}
