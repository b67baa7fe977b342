/*
 * Callback handing the Bluetooth printer device picked in the editor unchanged to the view model.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.printer.BluetoothPrinterDevice

internal class EditorBluetoothDeviceSelectedAction(
    private val viewModel: SettingViewModel,
) : (BluetoothPrinterDevice) -> Unit {
    override fun invoke(value: BluetoothPrinterDevice) {
        viewModel.onEditorBluetoothDeviceSelected(value)
    }
}
