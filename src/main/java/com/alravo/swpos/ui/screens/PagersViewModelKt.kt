/*
 * Turns a pager display row back into a PagerSnapshot. The client token is passed as clientUuid,
 * and the ringing and error fields are dropped.
 */
@file:JvmName("PagersViewModelKt")

package com.alravo.swpos.ui.screens

import com.alravo.swpos.pager.PagerSnapshot

internal fun PagerRowUi.toSnapshot(): PagerSnapshot = PagerSnapshot(
    uuid = uuid,
    number = number,
    clientUuid = clientToken,
    status = status,
    callCount = callCount,
    lastCallSentAtMillis = lastCalledAtMillis,
    acknowledged = acknowledged,
    acknowledgedAtMillis = acknowledgedAtMillis
)
