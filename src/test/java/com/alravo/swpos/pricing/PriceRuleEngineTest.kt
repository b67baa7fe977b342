/*
 * Unit tests for PriceRuleEngine.price, isUsable and findFixedOffer. The rule() and ctx() helpers
 * fill PriceRule and PricingContext with defaults so that each case sets only the fields it
 * checks. The context fixes the day, the clock, weekday 3, location 1 and discount item 99, and
 * its tax function returns the net sum with a middle value of 0, so expected amounts are plain
 * prices.
 */
package com.alravo.swpos.pricing

import com.alravo.swpos.data.CartItem
import com.alravo.swpos.data.RuleLineKind
import com.alravo.swpos.util.LineTaxResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PriceRuleEngineTest {
    /**
     * itemIds defaults to item 1, the only item in cart(); emptySet() leaves rules with no item
     * list.
     */
    private fun rule(
        id: Int, type: String, itemIds: Set<Int> = setOf(1), buy: Double = 0.0, get: Double = 0.0,
        pct: Double = 0.0, off: Double = 0.0, spend: Double = 0.0, times: Double = 0.0, coupon: String? = null,
        start: String? = null, end: String? = null, days: String? = null, fixedTotal: Double? = null,
        limit: String = "", groups: Set<Int> = emptySet(), breaks: List<PriceBreak> = emptyList(),
        startTime: String? = null, endTime: String? = null,
    ) = PriceRule(
        id, "R$id", type, start, end, days, false, buy, get, pct, off, spend, times, coupon, "", true,
        fixedTotal, true, limit, groups, itemIds, categoryIds = emptySet(), tagIds = emptySet(),
        manufacturerIds = emptySet(), locationIds = emptySet(), startDateTime = startTime, endDateTime = endTime, breaks = breaks,
    )

    /**
     * uses is returned for every fixedOfferUses query; info defaults to an entry for item 1 only.
     */
    private fun ctx(
        vararg rules: PriceRule, coupons: Set<Int> = emptySet(), group: Int? = null, fixedApplied: Boolean = false, uses: Int = 0,
        info: Map<Int, RuleItemInfo> = mapOf(1 to RuleItemInfo(1, null)),
    ) =
        PricingContext(
            rules = rules.toList(), itemInfo = info, categoryParent = emptyMap(),
            customerGroupId = group, couponRuleIds = coupons, locationId = 1, today = "2026-12-16", now = "2026-12-16 12:00:00",
            dayOfWeek = 3, fixedOfferApplied = fixedApplied, fixedOfferUses = { _, _ -> uses }, discountItemId = 99,
            taxCalc = { lines -> val c = lines.sumOf { it.lineNetCents }; LineTaxResult(c, 0, c) },
        )

    /**
     * One line of item 1 at 2.000 by default.
     */
    private fun cart(qty: Int, price: Double = 2.0) = listOf(CartItem(1, "Tea", "T1", price, qty))

    @Test
    fun itemRuleTypes() {
        // simple_discount: 10% on at most 2 of 3 units of 2.000
        val simple = PriceRuleEngine.price(cart(3), ctx(rule(1, "simple_discount", pct = 10.0, times = 2.0))).items.single()
        // 10% of 2.000 is 0.200 a unit; times = 2 limits it to 2 of the 3 units, giving 0.400.
        assertEquals(0.4, simple.ruleDiscountAmount, 1e-9)
        assertEquals(1, simple.priceRuleId)
        // buy 2 get 1 free: the third unit moves to a free line at 0
        val free = PriceRuleEngine.price(cart(3), ctx(rule(2, "buy_x_get_y_free", buy = 2.0, get = 1.0))).items
        // Buy 2 get 1: the 3 units split into a paid line of 2 and a free line of 1.
        assertEquals(listOf(2, 1), free.map { it.quantity })
        assertEquals(RuleLineKind.FREE, free[1].ruleLineKind)
        assertEquals(0.0, free[1].unitPrice, 0.0)
        // buy 1 get 1 at half price
        val got = PriceRuleEngine.price(cart(2), ctx(rule(3, "buy_x_get_discount", buy = 1.0, get = 1.0, pct = 50.0))).items
        assertEquals(RuleLineKind.GET, got[1].ruleLineKind)
        // 50% off the 2.000 unit gives 1.000.
        assertEquals(1.0, got[1].unitPrice, 1e-9)
        // advanced_discount: the highest break reached wins, a fixed amount per unit
        val breaks = listOf(PriceBreak(2.0, null, 10.0), PriceBreak(5.0, 0.5, null))
        val adv = PriceRuleEngine.price(cart(5), ctx(rule(4, "advanced_discount", breaks = breaks))).items.single()
        // 5 units reach the break at 5, which takes 0.5 off each unit: 5 x 0.5 = 2.5; the break at
        // 2 is passed over.
        assertEquals(2.5, adv.ruleDiscountAmount, 1e-9)
    }

    @Test
    fun spendRuleAddsCartDiscountPerRedemption() {
        // 12 x 2.000 = 24.000 spent reaches the 10.000 threshold twice; 10% of 10.000 = 1.000 each
        // time, 2.000 in all.
        val result = PriceRuleEngine.price(cart(12), ctx(rule(5, "spend_x_get_discount", itemIds = emptySet(), spend = 10.0, pct = 10.0)))
        val d = result.cartDiscounts.single()
        // The quantity is negative and equals the number of redemptions; cents here are
        // thousandths, so 2000 is 2.000.
        assertEquals(-2, d.quantity)
        assertEquals(2000L, d.cents)
        // The cart discount is also added as the last line of the priced items.
        assertEquals(RuleLineKind.CART_DISCOUNT, result.items.last().ruleLineKind)
    }

    @Test
    fun couponDateAndWeekdayWindows() {
        val coupon = rule(6, "simple_discount", pct = 10.0, coupon = "SAVE")
        // The coupon rule gives nothing until its id is in couponRuleIds; then 10% of 2.000 is
        // 0.200.
        assertEquals(0.0, PriceRuleEngine.price(cart(1), ctx(coupon)).items.single().ruleDiscountAmount, 0.0)
        assertEquals(0.2, PriceRuleEngine.price(cart(1), ctx(coupon, coupons = setOf(6))).items.single().ruleDiscountAmount, 1e-9)
        val c = ctx()
        // A rule that ended the day before is unusable; one starting and ending on the day itself
        // is usable, so both ends are inclusive.
        assertEquals(false, PriceRuleEngine.isUsable(rule(7, "simple_discount", end = "2026-12-15"), c))
        assertEquals(true, PriceRuleEngine.isUsable(rule(7, "simple_discount", start = "2026-12-16", end = "2026-12-16"), c))
        // Weekday 3 is not in the listed days.
        assertEquals(false, PriceRuleEngine.isUsable(rule(7, "simple_discount", days = "1, 2"), c))
        // fixed_amount rules use the clock window when one is set
        assertEquals(false, PriceRuleEngine.isUsable(rule(8, "fixed_amount", startTime = "2026-12-16T13:00:00", endTime = "2026-12-16T14:00:00"), c))
        assertEquals(true, PriceRuleEngine.isUsable(rule(8, "fixed_amount", startTime = "2026-12-16 11:00:00", endTime = "2026-12-16 12:00:00"), c))
    }

    @Test
    fun fixedOfferForCustomerGroupAndUsageLimit() {
        val offer = rule(9, "fixed_amount", itemIds = emptySet(), fixedTotal = 10.0, groups = setOf(5), limit = "day")
        // A 15.000 cart with a 10.000 fixed total takes 5.000 off (5000); fixedApplied marks the
        // offer as applied.
        val result = PriceRuleEngine.price(cart(1, price = 15.0), ctx(offer, group = 5, fixedApplied = true))
        assertEquals(FixedMode.TOTAL, result.fixedOffer?.mode)
        assertEquals(5000L, result.cartDiscounts.single().cents)
        // A "day" limit with one use already counted finds no offer.
        assertNull(PriceRuleEngine.findFixedOffer(ctx(offer, group = 5, uses = 1)))
        // Group 6 is not among the rule's groups.
        assertNull(PriceRuleEngine.findFixedOffer(ctx(offer, group = 6)))
        // A percent offer takes nothing off an item disabled from rules: 10% of the 10.000 tea only
        val percent = rule(10, "fixed_amount", itemIds = emptySet(), pct = 10.0, groups = setOf(5))
        val mixed = listOf(CartItem(1, "Tea", "T1", 10.0, 1), CartItem(2, "Gift card", "G1", 10.0, 1))
        val info = mapOf(1 to RuleItemInfo(1, null), 2 to RuleItemInfo(2, null, disabledFromRules = true))
        // Only the 10.000 tea counts; 10% of it is 1.000 (1000), and the gift card line is
        // skipped.
        assertEquals(1000L, PriceRuleEngine.price(mixed, ctx(percent, group = 5, fixedApplied = true, info = info)).cartDiscounts.single().cents)
    }
}
