/*
 * Four display states for a sync step, visible within the module.
 */
package com.alravo.swpos.ui.screens

internal enum class SyncStepStatus { DONE, CURRENT, FAILED, PENDING }
