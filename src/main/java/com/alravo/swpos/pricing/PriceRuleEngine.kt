/*
 * Prices a cart by turning its cashier lines into rule-adjusted lines plus appended cart-discount
 * lines. When the context marks the customer group's fixed offer as applied, only that offer is
 * used: either as per-line discounts, or as one cart discount sized by repeatedly calling the
 * context's tax calculation. Otherwise the usable rules run in two stages. Item-level rules record
 * discounts and free or reduced-price units in a per-line Work state, and then at most one spend
 * rule adds a cart discount. Cart-discount lines use the context's discount item id and a negative
 * quantity.
 */
package com.alravo.swpos.pricing

import com.alravo.swpos.data.CartItem
import com.alravo.swpos.data.RuleLineKind
import com.alravo.swpos.util.Money

object PriceRuleEngine {

    /**
     * The fixed offer is looked up even when it is not applied, so the result always carries it,
     * and the boolean tells whether it priced the cart. A fixed discount of zero cents adds no
     * line. For example, 500 cents becomes one CartDiscount with quantity -1 and unit amount 5.00.
     */
    fun price(cart: List<CartItem>, ctx: PricingContext): PricingResult {
        // Only lines with kind NONE are kept, so free, get and discount lines from an earlier pass
        // are dropped and not counted again.
        val items = cashierLines(cart)
        val fixed = findFixedOffer(ctx)
        if (ctx.fixedOfferApplied && fixed != null) {
            if (fixed.perItem) {
                return PricingResult(applyFixedOfferPerItem(items, fixed, ctx), fixed, true, emptyList())
            }
            val cents = applyFixedOffer(items, fixed, ctx)
            val discount = if (cents > 0L) {
                listOf(CartDiscount(fixed.ruleId, fixed.name, cents, -1, Money.centsToAmount(cents)))
            } else {
                emptyList()
            }
            return PricingResult(withDiscountLines(items, discount, ctx), fixed, true, discount)
        }
        
        // Both stages see only rules that pass the coupon, schedule, weekday and location checks.
        // The spend stage receives the lines as the item stage left them.
        val usable = ctx.rules.filter { isUsable(it, ctx) }
        val (afterItems, manual) = applySpendRule(applyItemRules(items, usable, ctx), usable, ctx)
        return PricingResult(withDiscountLines(afterItems, manual, ctx), fixed, false, manual)
    }

    /**
     * Quantity and sourceQuantity both come from cashierQty(), and the rule fields are reset, so the
     * item stage starts from unmarked lines.
     */
    private fun cashierLines(cart: List<CartItem>): List<CartItem> =
        cart.filter { it.ruleLineKind == RuleLineKind.NONE }
            .map {
                val qty = it.cashierQty()
                it.copy(
                    quantity = qty,
                    ruleDiscountAmount = 0.0,
                    ruleName = "",
                    ruleHintQty = 0,
                    sourceQuantity = qty,
                    ruleLineKind = RuleLineKind.NONE,
                    priceRuleId = 0,
                )
            }

    /**
     * Returns the ids of items that some usable item-level rule with a catalog target would match,
     * without checking quantity thresholds. Items disabled from rules are never returned, and the
     * result is empty when no such rule exists.
     */
    fun itemsWithOffers(infos: Collection<RuleItemInfo>, ctx: PricingContext): Set<Int> {
        val rules = ctx.rules.filter { it.type in RuleTypes.ITEM_LEVEL && hasCatalogTarget(it) && isUsable(it, ctx) }
        if (rules.isEmpty()) return emptySet()
        return infos.asSequence()
            .filterNot { it.disabledFromRules }
            .filter { info ->
                val cats = ancestorsOf(info.categoryId, ctx)
                rules.any { matchesTarget(it, info, cats) }
            }
            .map { it.itemId }
            .toSet()
    }

    /**
     * Checks run in this order: coupon, schedule, weekday, location. A coupon rule needs its id in
     * couponRuleIds. A rule whose trimmed type is fixed_amount, in any case, uses the clock
     * window; all other rules use the date range. An empty location list allows every location,
     * while a non-empty list needs a known location that is in it.
     */
    fun isUsable(rule: PriceRule, ctx: PricingContext): Boolean {
        if (rule.isCoupon && rule.id !in ctx.couponRuleIds) return false
        val scheduleOk = if (rule.type.trim().equals("fixed_amount", ignoreCase = true)) {
            fixedAmountWindowOk(rule, ctx)
        } else {
            dateOk(rule.startDate, rule.endDate, ctx.today)
        }
        if (!scheduleOk) return false
        if (!dayOk(rule.daysOfWeek, ctx.dayOfWeek)) return false
        return rule.locationIds.isEmpty() ||
            (ctx.locationId != null && ctx.locationId in rule.locationIds)
    }

    /**
     * If neither clock stamp is set, the check falls back to the date range. If only one is set,
     * the rule is never usable. The stamps are compared as fixed-width text, so text order equals
     * time order, and both ends are inclusive.
     */
    private fun fixedAmountWindowOk(rule: PriceRule, ctx: PricingContext): Boolean {
        val start = clockOrNull(rule.startDateTime)
        val end = clockOrNull(rule.endDateTime)
        if (start == null && end == null) return dateOk(rule.startDate, rule.endDate, ctx.today)
        if (start == null || end == null) return false
        val now = clockOrNull(ctx.now) ?: return false
        return now >= start && now <= end
    }

    /**
     * Replacing 'T' with a space and keeping 19 characters makes ISO and space-separated stamps
     * comparable. Shorter values and values starting with "0000" count as unset.
     */
    private fun clockOrNull(value: String?): String? {
        val str = value?.trim()?.replace('T', ' ').orEmpty()
        if (str.length < 19 || str.startsWith("0000")) return null
        return str.take(19)
    }

    /**
     * An unset bound leaves that side open. Both bounds are inclusive and compared as text, so
     * today must have the same 10-character form.
     */
    private fun dateOk(start: String?, end: String?, today: String): Boolean {
        val s = dayOrNull(start)
        val e = dayOrNull(end)
        if (s != null && today < s) return false
        if (e != null && today > e) return false
        return true
    }

    /**
     * Keeps the first 10 characters. A value that is shorter or starts with "0000" counts as no
     * bound.
     */
    private fun dayOrNull(value: String?): String? {
        val day = value?.trim()?.take(10).orEmpty()
        if (day.length < 10 || day.startsWith("0000")) return null
        return day
    }
    /**
     * A blank list allows every day. Otherwise the comma-separated entries are trimmed and
     * compared as text with the day number, so "1, 3" matches 3.
     */
    private fun dayOk(daysOfWeek: String?, dow: Int): Boolean {
        if (daysOfWeek.isNullOrBlank()) return true
        return daysOfWeek.split(',').any { it.trim() == dow.toString() }
    }

    /**
     * Lines of the same item are grouped and each group gets at most one non-mix rule.
     * Mix-and-match rules then pool the lines no rule has claimed, across items. Finally every
     * line is rebuilt from the Work arrays.
     */
    private fun applyItemRules(
        cart: List<CartItem>,
        usable: List<PriceRule>,
        ctx: PricingContext,
    ): List<CartItem> {
        val rules = usable.filter { it.type in RuleTypes.ITEM_LEVEL && hasCatalogTarget(it) }
        if (rules.isEmpty() || cart.isEmpty()) return cart
        val w = Work(cart)

        // The key joins itemId and variationId, with null read as 0, so thresholds use the
        // combined quantity of the item. LinkedHashMap keeps cart order, so earlier lines are
        // filled first. Lines with zero or negative quantity are left out.
        val keyToIndexes = LinkedHashMap<String, MutableList<Int>>()
        cart.forEachIndexed { i, line ->
            if (line.quantity <= 0) return@forEachIndexed
            val key = "${line.itemId}:${line.variationId ?: 0}"
            keyToIndexes.getOrPut(key) { mutableListOf() }.add(i)
        }
        val singles = rules.filter { !it.mixAndMatch }
        // Mix rules run in ascending id order. Each one only takes lines whose ruleOf is still
        // null, so an earlier mix rule keeps the lines it claimed.
        val mixes = rules.filter { it.mixAndMatch }.sortedBy { it.id }
        for ((_, indexes) in keyToIndexes) {
            val first = cart[indexes.first()]
            val info = ctx.itemInfo[first.itemId] ?: RuleItemInfo(first.itemId, null)
            if (info.disabledFromRules) continue
            // For example, two lines of the same item with quantities 2 and 3 are checked against
            // the thresholds as 5.
            val qty = indexes.sumOf { cart[it].quantity }.toLong()
            val cats = ancestorsOf(info.categoryId, ctx)

            // Manufacturer beats tag, tag beats category, category beats item.
            val rule = singles.pick(qty) { r -> info.manufacturerId != null && info.manufacturerId in r.manufacturerIds }
                    ?: singles.pick(qty) { r -> r.tagIds.any { it in info.tagIds } }
                    ?: singles.pick(qty) { r -> r.categoryIds.any { it in cats } }
                    ?: singles.pick(qty) { r -> info.itemId in r.itemIds }
            if (rule != null) applyRule(rule, indexes, qty, w)
        }

        // The pooled quantity is the sum over all unclaimed matching lines. A line that only got a
        // hint has no ruleOf, so it stays open to mix rules.
        for (rule in mixes) {
            val mixIdx = mutableListOf<Int>()
            for ((_, indexes) in keyToIndexes) {
                val info = ctx.itemInfo[cart[indexes.first()].itemId] ?: RuleItemInfo(cart[indexes.first()].itemId, null)
                if (info.disabledFromRules) continue
                if (matchesTarget(rule, info, ancestorsOf(info.categoryId, ctx))) {
                    indexes.filterTo(mixIdx) { w.ruleOf[it] == null }
                }
            }
            if (mixIdx.isNotEmpty()) applyRule(rule, mixIdx, mixIdx.sumOf { cart[it].quantity }.toLong(), w)
        }

        // Free units take precedence over get units, and get units over a plain discount. A plain
        // discount is written into ruleDiscountAmount as an amount. A hint-only line keeps its price but
        // carries the hint count and name.
        val out = mutableListOf<CartItem>()
        cart.forEachIndexed { i, line ->
            val free = w.freeQty[i]
            val got = w.getQty[i]
            val rule = w.ruleOf[i]
            val hintQty = w.hintQty[i]
            val name = rule?.name ?: w.hintName[i].orEmpty()

            when {
                free > 0 && rule != null ->
                    out += splitOff(line, free, 0.0, rule, RuleLineKind.FREE, hintQty, name)
                got > 0 && rule != null ->
                    out += splitOff(line, got, getUnitPrice(line, rule), rule, RuleLineKind.GET, hintQty, name)
                w.discount[i] > 0L || hintQty > 0 -> {
                    out += line.copy(
                        ruleDiscountAmount = Money.centsToAmount(w.discount[i]),
                        ruleName = name,
                        ruleHintQty = hintQty,
                        priceRuleId = rule?.id ?: 0,
                    )
                }
                else -> out += line
            }
        }
        return out
    }

    // Highest rule id wins among the matching rules that qualify for the quantity.
    private fun List<PriceRule>.pick(qty: Long, match: (PriceRule) -> Boolean): PriceRule? =
        filter { match(it) && it.qualifies(qty) }.maxByOrNull { it.id }

    // Splits a line into the paying part and the part taken by the rule.
    private fun splitOff(
        line: CartItem,
        taken: Int,
        takenUnitPrice: Double,
        rule: PriceRule,
        kind: RuleLineKind,
        hint: Int,
        name: String,
    ): List<CartItem> {
        // The first copy is the paying remainder and keeps the full quantity in sourceQuantity. The
        // second copy holds the taken units at takenUnitPrice with the given kind. For example,
        // quantity 3 with 1 free gives a line of 2 and a line of 1 priced at 0.0. The remainder is
        // clamped at 0.
        val quantity = line.quantity
        val rest = (quantity - taken).coerceAtLeast(0)
        val out = ArrayList<CartItem>(2)
        out += line.copy(
            quantity = rest,
            ruleDiscountAmount = 0.0,
            ruleName = name,
            ruleHintQty = hint,
            sourceQuantity = quantity,
            priceRuleId = rule.id,
        )
        out += line.copy(
            unitPrice = takenUnitPrice,
            quantity = taken,
            ruleName = rule.name,
            discountAmount = 0.0,
            ruleDiscountAmount = 0.0,
            ruleHintQty = 0,
            sourceQuantity = 0,
            ruleLineKind = kind,
            priceRuleId = rule.id,
        )
        return out
    }

    /**
     * An advanced_discount rule qualifies once any break's minQty is reached. Every other type
     * needs at least itemsToBuy units.
     */
    private fun PriceRule.qualifies(qty: Long): Boolean =
        if (type == "advanced_discount") breaks.any { it.minQty <= qty } else itemsToBuy <= qty

    /**
     * A rule without any catalog target never takes part in item-level pricing.
     */
    private fun hasCatalogTarget(rule: PriceRule): Boolean =
        rule.itemIds.isNotEmpty() || rule.itemKitIds.isNotEmpty() ||
            rule.categoryIds.isNotEmpty() || rule.tagIds.isNotEmpty() ||
            rule.manufacturerIds.isNotEmpty()

    /**
     * Any single match is enough: item, category or one of its ancestors, tag, or manufacturer.
     * Unlike the pick chain, this has no priority.
     */
    private fun matchesTarget(rule: PriceRule, info: RuleItemInfo, cats: Set<Int>): Boolean {
        if (info.itemId in rule.itemIds) return true
        if (rule.categoryIds.any { it in cats }) return true
        if (rule.tagIds.any { it in info.tagIds }) return true
        return info.manufacturerId != null && info.manufacturerId in rule.manufacturerIds
    }

    /**
     * Walks parent links from the category upward and includes the category itself. The walk stops
     * at a category without a parent, on a repeated id, because add then returns false, or after
     * about 32 steps, so a cycle cannot loop forever.
     */
    private fun ancestorsOf(categoryId: Int?, ctx: PricingContext): Set<Int> {
        if (categoryId == null) return emptySet()
        val out = LinkedHashSet<Int>()
        var cur: Int? = categoryId
        var guard = 0
        while (cur != null && out.add(cur) && guard++ < 32) {
            cur = ctx.categoryParent[cur]
        }
        return out
    }

    // Per-line scratch state while item rules are applied.
    private class Work(val items: List<CartItem>) {
        /**
         * discount accumulates cents per line. ruleOf holds the last rule that changed a line and
         * also marks the line as claimed for mix rules. The hint arrays note a missing "get"
         * group. freeQty and getQty count the units taken from each line.
         */
        val discount = LongArray(items.size)
        val ruleOf = arrayOfNulls<PriceRule>(items.size)
        val hintQty = IntArray(items.size)
        val hintName = arrayOfNulls<String>(items.size)
        val freeQty = IntArray(items.size)
        val getQty = IntArray(items.size)
    }

    /**
     * idx lists line indexes in fill order, and qty is their combined quantity. A rule type not
     * named here changes nothing.
     */
    private fun applyRule(rule: PriceRule, idx: List<Int>, qty: Long, w: Work) {
        when (rule.type) {
            "simple_discount" -> {
                // numTimesToApply caps the discounted units across all lines, and zero or less
                // means no cap. For example, quantity 5 with a cap of 2 discounts only the first 2
                // units in index order.
                var left = capUnits(qty, 1.0 * rule.numTimesToApply)
                for (i in idx) {
                    if (left <= 0) break
                    val line = w.items[i]
                    val units = minOf(left, line.quantity.toLong())
                    val cents = discountForUnits(line, units, rule.fixedOff, rule.percentOff)
                    if (cents > 0) {
                        w.discount[i] += cents
                        w.ruleOf[i] = rule
                    }
                    left -= units
                }
            }
            "advanced_discount" -> {
                // Uses the highest break whose minQty is reached. A positive fixed amount wins
                // over the percent, and a break with neither changes nothing. Every unit of the
                // group is discounted.
                val b = rule.breaks.sortedBy { it.minQty }
                    .lastOrNull { it.minQty <= qty } ?: return
                val bFixed = b.fixedOff?.takeIf { it > 0.0 } ?: 0.0
                val bPct = b.percentOff?.takeIf { bFixed <= 0.0 } ?: 0.0
                if (bFixed <= 0.0 && bPct <= 0.0) return
                var left = Long.MAX_VALUE
                for (i in idx) {
                    if (left <= 0) break
                    val line = w.items[i]
                    val units = minOf(left, line.quantity.toLong())
                    val cents = discountForUnits(line, units, bFixed, bPct)
                    if (cents > 0) {
                        w.discount[i] += cents
                        w.ruleOf[i] = rule
                    }
                    left -= units
                }
            }
            "buy_x_get_y_free", "buy_x_get_discount" -> {
                val isFree = rule.type == "buy_x_get_y_free"
                val x = rule.itemsToBuy
                // For buy_x_get_discount, an itemsToGet of zero counts as 1. A non-integer x or y
                // leaves the lines untouched.
                val y = if (isFree || rule.itemsToGet.toLong() != 0L) rule.itemsToGet else 1.0
                if (x != Math.floor(x) || y != Math.floor(y)) return
                val xi = x.toLong()
                val yi = y.toLong()
                val group = xi + yi
                if (group <= 0 || yi <= 0) return
                // Example for buy 2 get 1 free: quantity 7 gives groups of 3, so 7 / 3 * 1 = 2
                // free units. With a remainder of 1, which is not 2, there is no hint. Quantity 5
                // gives 1 free unit and a remainder of 2, so a hint of 1 goes on the last index.
                // maxQty caps the result at numTimesToApply groups times y.
                val maxQty = if (rule.numTimesToApply > 0) rule.numTimesToApply.toLong() * yi else 0L
                var remaining = qty / group * yi
                if (maxQty > 0 && remaining > maxQty) remaining = maxQty
                // One more group is bought but its "get" units are missing: remember a hint.
                val buyRemainder = qty % group
                if (xi > 0 && buyRemainder == xi && (maxQty == 0L || remaining < maxQty)) {
                    val last = idx.last()
                    w.hintQty[last] = yi.toInt()
                    w.hintName[last] = rule.name
                }
                // Taken units are spread over the lines in index order, and zero-quantity lines
                // are skipped. splitOff later separates these units from the paying part.
                for (i in idx) {
                    if (remaining <= 0) break
                    val units = minOf(remaining, w.items[i].quantity.toLong())
                    if (units <= 0) continue
                    if (isFree) w.freeQty[i] = units.toInt() else w.getQty[i] = units.toInt()
                    w.ruleOf[i] = rule
                    remaining -= units
                }
            }
        }
    }

    /**
     * A positive percent wins and is clamped to 0..100. Otherwise fixedOff is subtracted, with a
     * floor of 0. For example, 10.00 at 25% gives 7.50.
     */
    private fun getUnitPrice(line: CartItem, rule: PriceRule): Double {
        val unit = line.unitPrice
        return if (rule.percentOff > 0.0) {
            unit * (1.0 - rule.percentOff.coerceIn(0.0, 100.0) / 100.0)
        } else {
            (unit - rule.fixedOff).coerceAtLeast(0.0)
        }
    }

    private fun spread(
        rule: PriceRule,
        idx: List<Int>,
        units: Long,
        w: Work,
        calc: (CartItem, Long) -> Long,
    ) {
        var left = units
        for (i in idx) {
            if (left <= 0) break
            val line = w.items[i]
            val take = minOf(left, line.quantity.toLong())
            val cents = calc(line, take)
            if (cents > 0) {
                w.discount[i] += cents
                w.ruleOf[i] = rule
            }
            left -= take
        }
    }

    /**
     * Works in cents: the full price of the units minus their reduced price, rounded once for the
     * whole block. fixedOff is taken off each unit first, then the percent applies to what is
     * left. For example, 4.00 × 3 at 10% gives 1200 − round(1080) = 120.
     */
    private fun discountForUnits(
        line: CartItem,
        units: Long,
        fixedOff: Double,
        percentOff: Double,
    ): Long {
        if (units <= 0) return 0L
        val priceCents = Money.toCents(line.unitPrice)
        val fixedCents = Money.toCents(fixedOff).coerceAtLeast(0L)
        val pct = percentOff.coerceIn(0.0, 100.0)
        val fixedPrice = (priceCents - fixedCents).coerceAtLeast(0L)
        return ((priceCents * units) - Math.round(fixedPrice * units * (100.0 - pct) / 100.0))
            .coerceAtLeast(0L)
    }

    /**
     * The cap is truncated to whole units, and a cap of zero or less leaves units unchanged.
     */
    private fun capUnits(units: Long, cap: Double): Long =
        if (cap > 0 && units > cap.toLong()) cap.toLong() else units

    /**
     * Lines with positive quantity that are not disabled form the qualifying subtotal, taken from
     * the context's tax calculation. The highest spend threshold reached wins, and on a tie the
     * higher id wins.
     */
    private fun applySpendRule(
        items: List<CartItem>,
        usable: List<PriceRule>,
        ctx: PricingContext,
    ): Pair<List<CartItem>, List<CartDiscount>> {
        val spendRules = usable.filter { it.type == "spend_x_get_discount" && it.spendAmount > 0.0 }
        if (spendRules.isEmpty()) return items to emptyList()

        val qualifyingIds = items.indices.filter { i ->
            val line = items[i]
            line.quantity > 0 && ctx.itemInfo[line.itemId]?.disabledFromRules != true
        }
        if (qualifyingIds.isEmpty()) return items to emptyList()

        val qualifyingSubtotalCents = ctx.taxCalc(qualifyingIds.map { items[it] }).subtotalCents
        val rule = spendRules
            .filter { Money.toCents(it.spendAmount) <= qualifyingSubtotalCents }
            .sortedWith(compareByDescending<PriceRule> { it.spendAmount }.thenByDescending { it.id })
            .firstOrNull() ?: return items to emptyList()

        val spendCents = Money.toCents(rule.spendAmount)
        if (spendCents <= 0L) return items to emptyList()
        // For example, spend 50.00 on a qualifying subtotal of 120.00 gives 2 redemptions, before
        // the numTimesToApply cap.
        var times = qualifyingSubtotalCents / spendCents
        if (rule.numTimesToApply > 0 && times > rule.numTimesToApply.toLong()) {
            times = rule.numTimesToApply.toLong()
        }

        // The percent applies to the spend amount, not to the subtotal. Continuing the example,
        // 10% of 5000 gives 500 per redemption, so 1000 in total, written as quantity -2 at 5.00.
        val perRedemptionCents = if (rule.percentOff > 0) {
            Math.round(spendCents * rule.percentOff / 100.0)
        } else {
            Money.toCents(rule.fixedOff)
        }
        val totalCents = times * perRedemptionCents
        if (totalCents <= 0L || times <= 0L) return items to emptyList()
        return items to listOf(CartDiscount(rule.id, rule.name, totalCents, -times.toInt(), Money.centsToAmount(perRedemptionCents)))
    }

    /**
     * A customer group is required. Candidates are fixed_amount rules that list the group and are
     * both usable and within their usage limit, and the highest id wins. A winner with no mode
     * yields no offer.
     */
    fun findFixedOffer(ctx: PricingContext): FixedOffer? {
        val gid = ctx.customerGroupId ?: return null
        val best = ctx.rules
            .filter { it.type.trim().equals("fixed_amount", ignoreCase = true) && gid in it.customerGroupIds }
            .filter { isUsable(it, ctx) && usageOk(it, ctx) }
            .maxByOrNull { it.id } ?: return null
        val mode = modeOf(best) ?: return null
        return FixedOffer(
            ruleId = best.id,
            name = best.name,
            mode = mode,
            amount = when (mode) {
                FixedMode.TOTAL -> best.fixedTotal ?: 0.0
                FixedMode.DISCOUNT -> best.fixedOff
                FixedMode.PERCENT -> 0.0
            },
            percent = best.percentOff,
            includesTax = best.fixedTotalIncludesTax,
            scope = if (best.perItemFixedAmount) "item" else "sale",
            categoryIds = best.categoryIds,
        )
    }

    /**
     * An empty limit or "sale" never blocks the rule. Any other scope asks the context for earlier
     * uses and allows the rule only when there are none.
     */
    private fun usageOk(rule: PriceRule, ctx: PricingContext): Boolean {
        val limit = rule.fixedTotalLimit.trim().lowercase()
        if (limit.isEmpty() || limit == "sale") return true
        return ctx.fixedOfferUses(rule.id, limit).toInt() == 0
    }

    /**
     * Modes are checked in this order: positive fixedTotal, positive fixedOff, positive percent. A
     * fixedTotal of exactly 0.0 still counts as TOTAL with amount 0, while a rule with none of
     * these gives null.
     */
    private fun modeOf(rule: PriceRule): FixedMode? {
        if ((rule.fixedTotal ?: 0.0) > 0.0) return FixedMode.TOTAL
        if (rule.fixedOff > 0.0) return FixedMode.DISCOUNT
        if (rule.percentOff > 0.0) return FixedMode.PERCENT
        if (rule.fixedTotal != null) return FixedMode.TOTAL
        return null
    }

    /**
     * Finds the cart discount in cents that brings the metric to the target. The metric is the
     * subtotal when a TOTAL target excludes tax, and the tax-inclusive total otherwise. For
     * example, in DISCOUNT mode a gross of 3000 with amount 5.00 targets 2500, so 500 is
     * discounted.
     */
    private fun applyFixedOffer(items: List<CartItem>, offer: FixedOffer, ctx: PricingContext): Long {
        if (offer.categoryIds.isNotEmpty()) return applyFixedOfferToCategories(items, offer, ctx)

        val qualifyingIds = items.indices.filter { i ->
            val line = items[i]
            line.quantity > 0 && ctx.itemInfo[line.itemId]?.disabledFromRules != true
        }.toSet()
        if (qualifyingIds.isEmpty()) return 0L

        val compareSubtotal = offer.mode == FixedMode.TOTAL && !offer.includesTax
        val grossCents = applyFixedOfferMetric(ctx, compareSubtotal, items)
        val qualifyingGrossCents = applyFixedOfferMetric(ctx, compareSubtotal, qualifyingIds.map { items[it] })
        val restGrossCents = (grossCents - qualifyingGrossCents).coerceAtLeast(0L)
        val desiredCents = when (offer.mode) {
            FixedMode.TOTAL -> Money.toCents(offer.amount)
            FixedMode.DISCOUNT -> restGrossCents + (qualifyingGrossCents - Money.toCents(offer.amount)).coerceAtLeast(0L)
            FixedMode.PERCENT -> restGrossCents + Math.round(qualifyingGrossCents * (1.0 - offer.percent / 100.0))
        }.coerceAtLeast(0L)
        if (grossCents <= desiredCents) return 0L

        val desiredDiscount = (grossCents - desiredCents).coerceAtLeast(0L)
        val qualifyingNetCents = qualifyingIds.sumOf { items[it].lineNetCents }.coerceAtLeast(0L)
        // The limit is never below the desired discount. It can rise to the qualifying net sum,
        // which leaves room for the corrections below.
        val maxDiscount = maxOf(qualifyingNetCents, desiredDiscount)
        var discount = desiredDiscount.coerceAtMost(maxDiscount)

        // Tax rounding can shift the result, so correct the discount a few times.
        for (attempt in 0 until 12) {
            val withDiscountCents = applyFixedOfferMetric(
                ctx,
                compareSubtotal,
                items + discountLine(offer, discount, ctx),
            )
            // A positive error means the result is still above the target, so the discount grows,
            // and a negative error shrinks it. After 12 passes the last value is returned even if
            // it is not exact.
            val error = withDiscountCents - desiredCents
            if (error == 0L) break
            discount = (discount + error).coerceIn(0L, maxDiscount)
        }
        return discount
    }

    private fun applyFixedOfferMetric(ctx: PricingContext, compareSubtotal: Boolean, items: List<CartItem>): Long {
        val result = ctx.taxCalc(items)
        return if (compareSubtotal) result.subtotalCents else result.totalCents
    }

    /**
     * Only qualifying category lines are moved toward the target, and the other lines keep their
     * gross. For example, full 5000, category 2000 and 50% target 1000 for the category, so 4000
     * overall, which makes the discount 1000.
     */
    private fun applyFixedOfferToCategories(items: List<CartItem>, offer: FixedOffer, ctx: PricingContext): Long {
        val qualifyingIds = qualifyingIndexes(items, offer, ctx)
        if (qualifyingIds.isEmpty()) return 0L

        val qualifyingLines = qualifyingIds.map { items[it] }
        val compareSubtotal = offer.mode == FixedMode.TOTAL && !offer.includesTax
        val fullGrossCents = applyFixedOfferToCategoriesMetric(ctx, compareSubtotal, items)
        val categoryGrossCents = applyFixedOfferToCategoriesMetric(ctx, compareSubtotal, qualifyingLines)
        val restGrossCents = (fullGrossCents - categoryGrossCents).coerceAtLeast(0L)

        val desiredCategoryCents = when (offer.mode) {
            FixedMode.TOTAL -> Money.toCents(offer.amount)
            FixedMode.DISCOUNT -> (categoryGrossCents - Money.toCents(offer.amount)).coerceAtLeast(0L)
            FixedMode.PERCENT -> Math.round(categoryGrossCents * (1.0 - offer.percent / 100.0)).coerceAtLeast(0L)
        }
        // The desired total is the untouched rest plus the category target, so any discount comes
        // only from the category part.
        val desiredCents = (restGrossCents + desiredCategoryCents).coerceAtLeast(0L)
        if (fullGrossCents <= desiredCents) return 0L

        val desiredDiscount = (fullGrossCents - desiredCents).coerceAtLeast(0L)
        val qualifyingNetCents = qualifyingIds.sumOf { items[it].lineNetCents }.coerceAtLeast(0L)
        val maxDiscount = maxOf(qualifyingNetCents, desiredDiscount)
        var discount = desiredDiscount.coerceAtMost(maxDiscount)

        // Tax rounding can shift the result, so correct the discount a few times.
        for (attempt in 0 until 12) {
            val withDiscountCents = applyFixedOfferToCategoriesMetric(
                ctx,
                compareSubtotal,
                items + discountLine(offer, discount, ctx),
            )
            val error = withDiscountCents - desiredCents
            if (error == 0L) break
            discount = (discount + error).coerceIn(0L, maxDiscount)
        }
        return discount
    }

    private fun applyFixedOfferToCategoriesMetric(
        ctx: PricingContext,
        compareSubtotal: Boolean,
        items: List<CartItem>,
    ): Long {
        val result = ctx.taxCalc(items)
        return if (compareSubtotal) result.subtotalCents else result.totalCents
    }

    /**
     * Each qualifying line carries its own discount amount in ruleDiscountAmount, and no cart-discount line
     * is added. Lines with a zero discount stay as they were.
     */
    private fun applyFixedOfferPerItem(items: List<CartItem>, offer: FixedOffer, ctx: PricingContext): List<CartItem> {
        val qualifying = qualifyingIndexes(items, offer, ctx)
        if (qualifying.isEmpty()) return items
        return items.mapIndexed { i, line ->
            if (i !in qualifying) return@mapIndexed line
            val cents = perItemDiscountCents(line, offer)
            if (cents <= 0L) line else line.copy(
                ruleDiscountAmount = Money.centsToAmount(cents),
                ruleName = offer.name,
                priceRuleId = offer.ruleId,
            )
        }
    }

    /**
     * TOTAL and DISCOUNT both treat the amount as a reduction per unit, capped at the unit price,
     * and the total is capped at the line gross. For example, unit 3.00, amount 5.00 and quantity
     * 2 give 300 × 2 = 600.
     */
    private fun perItemDiscountCents(line: CartItem, offer: FixedOffer): Long {
        val grossCents = line.lineGrossCents.coerceAtLeast(0L)
        if (grossCents == 0L || line.quantity <= 0) return 0L
        return when (offer.mode) {
            FixedMode.TOTAL, FixedMode.DISCOUNT -> {
                val unitPriceCents = Money.toCents(line.unitPrice).coerceAtLeast(0L)
                val discountPerUnitCents = Money.toCents(offer.amount).coerceIn(0L, unitPriceCents)
                (discountPerUnitCents * line.quantity).coerceAtMost(grossCents)
            }
            FixedMode.PERCENT -> Math.round(grossCents * offer.percent.coerceIn(0.0, 100.0) / 100.0).coerceIn(0L, grossCents)
        }
    }

    /**
     * Lines with the discount item id are left out, so discount lines never qualify. When the
     * offer has categories, the item's category or one of its ancestors must be among them.
     */
    private fun qualifyingIndexes(items: List<CartItem>, offer: FixedOffer, ctx: PricingContext): Set<Int> =
        items.indices.filter { i ->
            val line = items[i]
            if (line.quantity <= 0) return@filter false
            if (ctx.discountItemId > 0 && line.itemId == ctx.discountItemId) return@filter false
            val info = ctx.itemInfo[line.itemId]
            if (info?.disabledFromRules == true) return@filter false
            if (offer.categoryIds.isNotEmpty()) {
                val cats = ancestorsOf(info?.categoryId, ctx)
                if (offer.categoryIds.none { it in cats }) return@filter false
            }
            true
        }.toSet()

    /**
     * A trial line at quantity -1 whose unit price is the discount amount, so the tax calculation
     * sees the cart after the discount.
     */
    private fun discountLine(offer: FixedOffer, cents: Long, ctx: PricingContext): CartItem =
        CartItem(
            itemId = ctx.discountItemId,
            name = offer.name,
            itemNumber = "",
            description = "",
            unitPrice = Money.centsToAmount(cents),
            quantity = -1,
            ruleName = offer.name,
            ruleLineKind = RuleLineKind.CART_DISCOUNT,
            priceRuleId = offer.ruleId,
        )

    /**
     * Discount lines are appended after the items, so the indexes of the item lines do not change.
     */
    private fun withDiscountLines(
        items: List<CartItem>,
        discounts: List<CartDiscount>,
        ctx: PricingContext,
    ): List<CartItem> {
        if (discounts.isEmpty()) return items
        return items + discounts.map { d ->
            CartItem(
                itemId = ctx.discountItemId,
                name = d.name,
                itemNumber = "",
                description = "",
                unitPrice = d.unitPrice,
                quantity = d.quantity,
                ruleName = d.name,
                ruleLineKind = RuleLineKind.CART_DISCOUNT,
                priceRuleId = d.ruleId,
            )
        }
    }
}
