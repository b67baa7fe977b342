/*
 * Text callback handing the chosen string to the view model's chooseSwBackup.
 */
package com.alravo.swpos.ui.screens

internal class ChooseSwBackupAction(
    private val viewModel: SettingViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.chooseSwBackup(value)
    }
}
