/*
 * Pause-or-dispose result for a resume/pause lifecycle effect; it keeps the effect scope it was
 * built from, and its callback releases nothing when run.
 */
package com.alravo.swpos.ui.screens

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

internal class PrinterTabPauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // The printer tab has nothing to release on pause or dispose.
        (scope as LifecycleOwner)
    }
}
