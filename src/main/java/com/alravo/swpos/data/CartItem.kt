/*
 * Models one cart line and derives its money amounts in cents: gross from unit price times
 * quantity, then a manual discount capped at the gross, then a rule discount capped at what
 * remains, giving the net. Lines created by a price rule carry a RuleLineKind and a rule id, and
 * these change the line's identity key.
 */
package com.alravo.swpos.data

import com.alravo.swpos.util.Money

data class CartItem(
    val itemId: Int,
    val name: String,
    val itemNumber: String,
    val unitPrice: Double,
    val quantity: Int = 1,
    val variationId: Int? = null,
    val variationName: String? = null,
    val modifierItemIds: List<Int> = emptyList(),
    val modifierSummary: String = "",
    val description: String = "",
    val imageUrl: String? = null,
    /** Manuel indirim (satır toplamı, TL) */
    val discountAmount: Double = 0.0,
    /** Fiyat kuralı satır indirimi (satır toplamı, TL) */
    val ruleDiscountAmount: Double = 0.0,
    val ruleName: String = "",
    val ruleHintQty: Int = 0,
    /** Ham adet (bkz. cashierQty). */
    val sourceQuantity: Int = 0,
    val ruleLineKind: RuleLineKind = RuleLineKind.NONE,
    val priceRuleId: Int = 0,
) {
    /** quantity ve sourceQuantity'den büyük olanı. */
    fun cashierQty(): Int = maxOf(quantity, sourceQuantity)

    /**
     * Sets both quantity fields to qty and clears the rule kind, so the copy is an ordinary line
     * whose lineKey is the plain base key.
     */
    fun withCashierQuantity(qty: Int): CartItem =
        copy(
            quantity = qty,
            sourceQuantity = qty,
            ruleLineKind = RuleLineKind.NONE,
        )

    val lineTotal: Double get() = unitPrice * quantity

    // ── Line amounts in cents ─────────────────────────

    /** Quantity * price before any discount, in cents. */
    val lineGrossCents: Long get() = Money.toCents(unitPrice) * quantity

    /** This line's manual discount, in cents, capped at the gross. */
    val manualDiscountCents: Long get() {
        // This guard is needed because a zero or negative quantity gives a gross at or below zero,
        // and coerceIn throws when its maximum is below its minimum.
        if (quantity <= 0) return 0L
        return Money.toCents(discountAmount).coerceIn(0L, lineGrossCents)
    }

    /** This line's rule discount, in cents, capped at gross minus the manual discount. */
    val ruleDiscountCents: Long get() {
        if (quantity <= 0) return 0L
        // Example: with a gross of 1000, a manual discount of 300 and a rule amount worth 900
        // cents, the rule discount is 700 and the net is 0.
        return Money.toCents(ruleDiscountAmount)
            .coerceIn(0L, (lineGrossCents - manualDiscountCents).coerceAtLeast(0L))
    }

    /** Total discount on this line (manual + rule). */
    val lineDiscountCents: Long get() = manualDiscountCents + ruleDiscountCents

    /** Line net in cents; the gross when quantity is negative. */
    val lineNetCents: Long get() {
        // Negative quantities skip discounts entirely, so the net equals the negative gross.
        if (quantity < 0) return lineGrossCents
        return lineGrossCents - lineDiscountCents
    }

    /**
     * Effective per-unit price, derived from [lineNetCents] / quantity.
     */
    val discountedUnitPrice: Double
        get() = if (quantity == 0) 0.0
                else Money.centsToAmount(lineNetCents) / quantity

    val lineKey: String
        get() {
            // Modifier ids are sorted so the same options picked in any order give one key: itemId
            // 5 with no variation and modifiers [3,1] gives "5:0:1,3".
            val base = "$itemId:${variationId ?: 0}:${modifierItemIds.sorted().joinToString(",")}"
            return when (ruleLineKind) {
                RuleLineKind.NONE -> base
                RuleLineKind.FREE -> "free:$priceRuleId:$base"
                RuleLineKind.GET -> "get:$priceRuleId:$base"
                // A cart discount line's key depends only on the rule id, so each rule maps to one
                // key whatever item it carries.
                RuleLineKind.CART_DISCOUNT -> "discount:$priceRuleId"
            }
        }

    val displayName: String
        get() {
            // A null or blank variation name yields just the name.
            val v = variationName?.takeIf { it.isNotBlank() }
                ?: return name
            return "$name ($v)"
        }

    /** Ürün açıklaması ve opsiyon özeti; ikisi de varsa " · " ile birleşik. */
    val displayDescription: String
        get() {
            val d = description.trim()
            val m = modifierSummary.trim()
            if (d.isNotBlank() && m.isNotBlank()) return "$d · $m"
            if (d.isNotBlank()) return d
            if (m.isNotBlank()) return m
            return ""
        }

    /**
     * Clamps the manual discount to the line gross; rule lines and
     * non-positive quantities are returned unchanged.
     */
    fun withClampedDiscount(): CartItem {
        if (ruleLineKind != RuleLineKind.NONE) return this
        if (quantity <= 0) return this
        val grossAmount = Money.centsToAmount(lineGrossCents)
        // The clamp works in amount units rather than cents, and a negative discount becomes 0.0.
        val clamped = discountAmount.coerceIn(0.0, grossAmount)
        return if (clamped == discountAmount) this else copy(discountAmount = clamped)
    }
}
