/*
 * Supplies the pause-or-dispose result of a lifecycle resume/pause effect and keeps that effect's
 * scope; when the lifecycle pauses or the effect is disposed, it only takes the scope as its
 * lifecycle owner.
 */
package com.alravo.swpos.ui.screens

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class HoldListPauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
    val owner: LifecycleOwner = scope
}
}
