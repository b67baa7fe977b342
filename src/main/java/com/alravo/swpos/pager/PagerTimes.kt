/*
 * Pure helpers that turn server time strings into UTC epoch milliseconds and turn milliseconds
 * back into display text. parseToMillis tries stricter forms first and falls back step by step:
 * explicit offset or zone, then Instant, then a local date-time read as UTC. httpDateOffsetMillis
 * measures how far a server's HTTP Date header is from a device timestamp. No state is shared, so
 * any call order works.
 */
package com.alravo.swpos.pager

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

/**
 * 工具函数：时间解析与格式化的纯函数，便于单测，且与 UI 无关。
 */
object PagerTimes {

    /**
     * 把时间字符串解析为 UTC 毫秒时间戳。
     *
     * - 带显式 offset/时区的 ISO-8601 直接解析；
     * - 其次按 Instant 格式解析；
     * - 无时区字符串视为 **UTC**；
     * - 空串或解析失败返回 null。
     */
    fun parseToMillis(raw: String?): Long? {
        // Null, empty or whitespace-only input returns null before any parser runs. Otherwise each
        // parser returns null on failure, so the first one that succeeds wins.
        val text = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return parseOffset(text)
            ?: parseInstant(text)
            ?: parseLocalAsUtc(text)
    }

    /** 指定时区（默认本地时区）的 HH:mm。 */
    fun formatHm(millis: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        // The formatter needs withZone because an Instant has no hour or minute fields of its own.
        // Without a zone, formatting it with HH:mm would throw.
        val fmt = DateTimeFormatter.ofPattern("HH:mm").withZone(zone)
        return fmt.format(Instant.ofEpochMilli(millis))
    }

    /** 剩余毫秒（向上取整到秒）→ "m:ss"。负数按 0 处理。 */
    fun formatCountdown(remainingMillis: Long): String {
        // Adding 999 before dividing rounds partial seconds up, so 1001 ms gives 2 and "0:02".
        // Negative input such as -5000 gives -4, which is then clamped to 0.
        val totalSec = ((remainingMillis + 999) / 1000).coerceAtLeast(0)
        val m = totalSec / 60
        val s = totalSec % 60
        // Locale.US keeps the digits ASCII. For example, 125000 ms gives 125 s, which prints as
        // "2:05".
        return String.format(Locale.US, "%d:%02d", m, s)
    }

    /**
     * 服务端 `Date` 头相对设备时钟的偏移：返回 (serverTimeMillis - deviceNowMillis)，
     * 供 [ServerClock] 使用；无法解析时返回 null。
     */
    fun httpDateOffsetMillis(deviceNowMillis: Long, httpDate: String?): Long? {
        val text = httpDate?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return try {
            val serverMillis = ZonedDateTime
                .parse(text, DateTimeFormatter.RFC_1123_DATE_TIME)
                .toInstant()
                .toEpochMilli()
            // A positive result means the server is ahead. For example, a server time of 1,000,500
            // against a device time of 1,000,000 gives +500.
            serverMillis - deviceNowMillis
        } catch (_: DateTimeParseException) {
            null
        }
    }

    private fun parseOffset(text: String): Long? {
        return try {
            // ISO forms with a numeric offset or Z are read here. The ZonedDateTime fallback also
            // accepts a bracketed region zone ID.
            OffsetDateTime.parse(text).toInstant().toEpochMilli()
        } catch (_: DateTimeParseException) {
            try {
                ZonedDateTime.parse(text).toInstant().toEpochMilli()
            } catch (_: DateTimeParseException) {
                null
            }
        }
    }

    private fun parseInstant(text: String): Long? {
        return try {
            Instant.parse(text).toEpochMilli()
        } catch (_: DateTimeParseException) {
            null
        }
    }

    /** 无时区本地串：按 UTC 兜底。空格分隔视为 'T' 分隔。 */
    private fun parseLocalAsUtc(text: String): Long? {
        // Swapping spaces for 'T' lets the ISO-style patterns also read space-separated date and
        // time text.
        val withT = text.replace(' ', 'T')
        val formats = listOf(
            DateTimeFormatter.ISO_LOCAL_DATE_TIME,
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"),
        )
        for (fmt in formats) {
            try {
                val ldt = LocalDateTime.parse(withT, fmt)
                // The local date-time is pinned to UTC, not the device zone, so the same string
                // gives the same millis on every device.
                return ldt.toInstant(ZoneOffset.UTC).toEpochMilli()
            } catch (_: DateTimeParseException) {
                // try next format
            }
        }
        return null
    }
}
