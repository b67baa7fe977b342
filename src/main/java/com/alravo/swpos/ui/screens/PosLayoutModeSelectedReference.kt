/*
 * Delivers each String it receives, as is, to the view model's onPosLayoutModeSelected handler.
 */
package com.alravo.swpos.ui.screens

internal class PosLayoutModeSelectedReference(private val viewModel: SettingViewModel) : Function1<String, Unit> {
    override fun invoke(localValue: String) = viewModel.onPosLayoutModeSelected(localValue)
}
