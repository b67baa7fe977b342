/*
 * Holds a counter that rises by one on each notifyChanged. Each new value differs from the last,
 * so revision collectors always re-run.
 */
package com.alravo.swpos.pager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object PagerEvents {
    private val _revision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = _revision.asStateFlow()

    fun notifyChanged() {
        _revision.update { it + 1 }
    }
}
