/*
 * Converts cart items into API sale lines, rounding each discounted unit price for the API. It
 * also makes discount lines carry the configured discount item id. fromCart maps each item, then
 * passes the result through repair, which can also be called on its own for lines that are already
 * built.
 */
package com.alravo.swpos.data

import com.alravo.swpos.network.SaleCartItemDto
import com.alravo.swpos.util.Money

/**
 * Open discount lines use item_id <= 0 and a negative quantity.
 */
object SaleDiscountLines {

    fun fromCart(
        items: List<CartItem>,
        discountItemId: Int
    ): List<SaleCartItemDto> {
        val lines = items.map { c ->
            SaleCartItemDto(
                item_id = when {
                    // A CART_DISCOUNT line with no real item id takes discountItemId when that is
                    // positive; otherwise it keeps its own non-positive id.
                    c.ruleLineKind == RuleLineKind.CART_DISCOUNT && c.itemId <= 0 ->
                        if (discountItemId > 0) discountItemId else c.itemId
                    else -> c.itemId
                },
                quantity = c.quantity,
                unit_price = Money.roundForApi(c.discountedUnitPrice),
                variation_id = c.variationId,
                modifier_item_ids = c.modifierItemIds.takeIf { it.isNotEmpty() }
            )
        }
        return repair(lines, discountItemId)
    }

    /** Gives open discount lines the discount item id, when one is set. */
    fun repair(lines: List<SaleCartItemDto>, discountItemId: Int): List<SaleCartItemDto> {
        if (lines.isEmpty()) return lines
        val needsRepair = lines.any { isOpenDiscount(it) }
        // With no positive discount item id, open discount lines are returned unchanged and keep
        // their non-positive ids.
        if (!needsRepair || discountItemId <= 0) return lines
        return lines.map { line ->
            if (isOpenDiscount(line)) line.copy(item_id = discountItemId) else line
        }
    }

    fun isOpenDiscount(line: SaleCartItemDto): Boolean =
        line.item_id <= 0 && line.quantity < 0
}
