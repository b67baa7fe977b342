/*
 * Computes receipt totals for group-offer sales from either a tax-inclusive grand total or a net
 * amount. Both tax methods split the amount across items in proportion to their non-negative nets,
 * then tax each share at its rate. fromGrand uses taxInside and derives the discount from the
 * shelf total.
 */
package com.alravo.swpos.data

import kotlin.math.roundToLong

/**
 * Grup kampanyalı fiş toplamları: raf toplamı (shelf), indirim, KDV ve KDV dahil genel toplam.
 */
object GroupOfferReceipt {

    data class Totals(
        val shelfCents: Long,
        val discountCents: Long,
        val taxCents: Long,
        val grandCents: Long
    ) {
        val netCents: Long get() = grandCents - taxCents
    }

    fun fromGrand(shelfCents: Long, grandCents: Long, shares: List<Pair<Long, Double>>): Totals {
        val inside = taxInside(grandCents, shares)
        // Discount is the shelf total minus the tax-exclusive total, floored at zero; e.g. shelf
        // 1200, grand 1180, tax 180 gives 1200 - 1000 = 200.
        val discount = (shelfCents - (grandCents - inside)).coerceAtLeast(0L)
        return Totals(
            shelfCents = shelfCents,
            discountCents = discount,
            taxCents = inside,
            grandCents = grandCents,
        )
    }

    /**
     * KDV dahil toplamın içindeki vergi payını hesaplar. Toplam, kalemlere net paylarına göre dağıtılır;
     * son kalem kalan tutarı alır.
     * @param shares (kalem neti, KDV yüzdesi) çiftleri.
     */
    fun taxInside(grandCents: Long, shares: List<Pair<Long, Double>>): Long {
        if (grandCents <= 0L || shares.isEmpty()) return 0L
        val denom = shares.sumOf { it.first.coerceAtLeast(0L) }
        if (denom <= 0L) return 0L
        var allocated = 0L
        var sum = 0L
        shares.forEachIndexed { i, (net, pct) ->
            val part = if (i == shares.lastIndex) grandCents - allocated else net.coerceAtLeast(0L) * grandCents / denom
            allocated += part
            if (pct > 0.0 && part > 0L) {
                // Extracts the tax already inside a gross share: 1180 at 18% gives 1180 * 18 / 118
                // = 180.
                val t = part * pct / (100.0 + pct)
                sum += t.roundToLong()
            }
        }
        // Per-item rounding can drift, so the sum is clamped between zero and the grand total.
        return sum.coerceIn(0L, grandCents)
    }

    /**
     * Net tutarın üzerine eklenecek KDV'yi hesaplar. Dağıtım [taxInside] ile aynıdır.
     * @param shares (kalem neti, KDV yüzdesi) çiftleri.
     */
    fun taxOnNet(netCents: Long, shares: List<Pair<Long, Double>>): Long {
        if (netCents <= 0L || shares.isEmpty()) return 0L
        val denom = shares.sumOf { it.first.coerceAtLeast(0L) }
        if (denom <= 0L) return 0L
        var allocated = 0L
        var sum = 0L
        shares.forEachIndexed { i, (net, pct) ->
            val part = if (i == shares.lastIndex) netCents - allocated else net.coerceAtLeast(0L) * netCents / denom
            allocated += part
            if (pct > 0.0 && part > 0L) {
                // Adds tax on top of a net share, rounded per item: 1000 at 18% gives 180.
                sum += (part * pct / 100.0).roundToLong()
            }
        }
        return sum.coerceAtLeast(0L)
    }
}
