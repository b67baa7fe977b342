/*
 * Zero-argument callback asking the view model to refresh the Bluetooth device list.
 */
package com.alravo.swpos.ui.screens

internal class RefreshBluetoothDevicesAction(
    private val viewModel: SettingViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshBluetoothDevices()
    }
}
