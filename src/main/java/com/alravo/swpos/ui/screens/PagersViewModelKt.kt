/*
 * Turns a pager display row back into a PagerSnapshot (the one copy, used by PagersViewModel and
 * PagersScreen). Only snapshot fields are copied; the ringing and error fields are dropped, so they
 * cannot affect the countdown or whether "ring again" is shown.
 */
@file:JvmName("PagersViewModelKt")

package com.alravo.swpos.ui.screens

import com.alravo.swpos.pager.PagerSnapshot

internal fun PagerRowUi.toSnapshot(): PagerSnapshot = PagerSnapshot(
    uuid = uuid,
    number = number,
    clientToken = clientToken,
    status = status,
    callCount = callCount,
    lastCalledAtMillis = lastCalledAtMillis,
    acknowledged = acknowledged,
    acknowledgedAtMillis = acknowledgedAtMillis
)
