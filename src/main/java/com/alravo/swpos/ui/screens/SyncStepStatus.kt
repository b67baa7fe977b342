/*
 * Four display states for a sync step, visible only within this file.
 */
package com.alravo.swpos.ui.screens

private enum class SyncStepStatus { DONE, CURRENT, FAILED, PENDING }
