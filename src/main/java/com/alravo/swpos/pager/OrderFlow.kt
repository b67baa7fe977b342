/*
 * Reduces food and pager flags to one status. Done wins over everything, then not-ready gives New.
 * Example: ready and acknowledged but not done gives OnTheWay.
 */
package com.alravo.swpos.pager

object OrderFlow {

    fun status(
        foodReady: Boolean,
        foodDone: Boolean,
        pagerAcknowledged: Boolean,
        pagerDone: Boolean,
    ): OrderFlowStatus = when {
        foodDone || pagerDone -> OrderFlowStatus.Done
        !foodReady -> OrderFlowStatus.New
        pagerAcknowledged -> OrderFlowStatus.OnTheWay
        else -> OrderFlowStatus.Ready
    }
}
