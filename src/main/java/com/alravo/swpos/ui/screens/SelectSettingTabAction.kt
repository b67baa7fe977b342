/*
 * Callback passing the chosen settings tab on to the view model's selectTab.
 */
package com.alravo.swpos.ui.screens

internal class SelectSettingTabAction(
    private val viewModel: SettingViewModel,
) : (SettingTab) -> Unit {
    override fun invoke(value: SettingTab) {
        viewModel.selectTab(value)
    }
}
