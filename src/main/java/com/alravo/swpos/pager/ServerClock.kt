/*
 * Keeps one process-wide offset between server and device clocks and adds it to the device clock
 * to give a corrected current time. noteHttpDate must see at least one parsable Date header before
 * nowMillis differs from the device clock.
 */
package com.alravo.swpos.pager

/**
 * 用服务端 HTTP `Date` 头校正设备时间。
 * 设备时钟可能不准，用从服务端响应得到的偏移量纠正本地时刻：
 *   serverNow = System.currentTimeMillis() + offsetMillis
 * 偏移量叠加到本地时钟上使用 —— 不改系统设备时间。
 */
internal object ServerClock {

    /** 使用中的偏移量（0 表示未校正 / 与设备时间一致）。 */
    @Volatile
    private var offsetMillis: Long = 0L

    /** 校正后的当前时刻：设备时钟 + 服务端-设备 的时间差。 */
    fun nowMillis(): Long = System.currentTimeMillis() + offsetMillis

    /** 由服务端的 `Date` 头刷新偏移量；无法解析时保持原值。 */
    fun noteHttpDate(httpDate: String?) {
        // An absent or unparsable header returns early and keeps the previous offset.
        val delta = PagerTimes.httpDateOffsetMillis(System.currentTimeMillis(), httpDate) ?: return
        // Each header replaces the offset rather than averaging with it. If the header is 10,000
        // ms ahead, nowMillis adds 10,000.
        offsetMillis = delta
    }
}
