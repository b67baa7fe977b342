/*
 * Pure rules over PagerSnapshot that decide whether a pager counts as called, how server acks and
 * ring-again results change it, and when ring-again is offered. The status constants are ordered,
 * so maxOf can raise a status without ever lowering it.
 */
package com.alravo.swpos.pager

object PagerStateLogic {
    const val RING_AGAIN_AFTER_MILLIS = 60_000L

    const val STATUS_INACTIVE = 0
    const val STATUS_WAITING = 1
    const val STATUS_READY = 2
    const val STATUS_DONE = 3

    /** Вызван = ещё не выдан, но уже вызван. */
    fun isCalled(pager: PagerSnapshot): Boolean = when {
        // DONE wins over any positive callCount.
        pager.status == STATUS_DONE -> false
        pager.status == STATUS_READY || pager.callCount > 0 -> true
        else -> false
    }

    /**
     * Серверное подтверждение применяется только к совпавшему или более позднему
     * вызову. Старшее значение никогда не возвращает текущий вызов в waiting.
     */
    fun applyAck(
        current: PagerSnapshot,
        callCount: Int,
        acknowledgedAtMillis: Long?,
    ): PagerSnapshot? {
        // With current callCount 3, an ack for 2 is stale and returns null, while 3 or 5 is
        // applied; 0 or below is always rejected.
        if (callCount <= 0 || callCount < current.callCount) return null
        // WAITING becomes READY, and DONE stays DONE.
        return current.copy(
            status = maxOf(current.status, STATUS_READY),
            callCount = maxOf(current.callCount, callCount),
            acknowledged = true,
            acknowledgedAtMillis = acknowledgedAtMillis,
        )
    }

    /**
     * Применяет результат ring-again: статус, счётчик вызовов и отметку последнего
     * вызова; время подтверждения сохраняется только для подтверждённого пагера.
     */
    fun applyRingAgain(
        current: PagerSnapshot,
        callCount: Int,
        lastCalledAtMillis: Long,
        status: Int,
        acknowledged: Boolean,
        acknowledgedAtMillis: Long?,
    ): PagerSnapshot = current.copy(
        status = status,
        callCount = callCount,
        lastCalledAtMillis = lastCalledAtMillis,
        acknowledged = acknowledged,
        acknowledgedAtMillis = if (acknowledged) acknowledgedAtMillis else null,
    )

    /**
     * Null means no ring-again countdown applies. A missing call time gives 0, so ring-again is
     * offered at once. For example, with a call at 10_000 it returns 30_000 at 40_000 and 0 at
     * 80_000.
     */
    fun waitingRemainingMillis(pager: PagerSnapshot, nowMillis: Long): Long? {
        if (pager.acknowledged || pager.status != STATUS_READY) return null
        val calledAt = pager.lastCalledAtMillis ?: return 0L
        return (RING_AGAIN_AFTER_MILLIS - (nowMillis - calledAt)).coerceAtLeast(0L)
    }

    /**
     * True only for an unacknowledged READY pager whose 60-second wait has passed or that has no
     * call time.
     */
    fun showRingAgain(pager: PagerSnapshot, nowMillis: Long): Boolean =
        waitingRemainingMillis(pager, nowMillis) == 0L

    /**
     * Returns null when a ring for this uuid is already in flight, which refuses the duplicate;
     * otherwise it returns a new set with the uuid added.
     */
    fun beginRing(inFlight: Set<String>, uuid: String): Set<String>? =
        if (uuid in inFlight) null else inFlight + uuid
}
