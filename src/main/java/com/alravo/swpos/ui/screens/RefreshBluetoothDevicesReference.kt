/*
 * A no-argument callback that only calls refreshBluetoothDevices on the held view model.
 */
package com.alravo.swpos.ui.screens

private class RefreshBluetoothDevicesReference(private val viewModel: SettingViewModel) : Function0<Unit> {
    override fun invoke() = viewModel.refreshBluetoothDevices()
}
