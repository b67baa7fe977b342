/*
 * Each Boolean it receives goes unchanged to the held view model's onBenefitPayLocalToggle
 * handler.
 */
package com.alravo.swpos.ui.screens

internal class BenefitPayLocalToggleReference(private val viewModel: SettingViewModel) : Function1<Boolean, Unit> {
    override fun invoke(localValue: Boolean) = viewModel.onBenefitPayLocalToggle(localValue)
}
