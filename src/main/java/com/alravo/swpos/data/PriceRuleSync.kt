/*
 * Turns one price-rule JSON object from a list response into a ResolvedPriceRule, fetching the
 * rule's detail when the list entry lacks item_ids. The caller supplies fetchDetail, so this code
 * does no networking itself. The Boolean in the result is true only when the list entry already
 * carried item_ids. A failed or null detail fetch returns the list data unchanged.
 */
package com.alravo.swpos.data

import com.google.gson.JsonElement
import com.alravo.swpos.network.PriceRuleDto
import com.alravo.swpos.network.VswGson

object PriceRuleSync {
    fun resolve(
        element: JsonElement,
        fetchDetail: (Int) -> PriceRuleDto?
    ): ResolvedPriceRule {
        val obj = element.asJsonObject
        val list = VswGson.instance.fromJson(obj, PriceRuleDto::class.java)
        // The mere presence of the item_ids key, even with a null value, counts as a complete
        // entry, so no detail call is made.
        if (obj.has("item_ids")) return ResolvedPriceRule(list, true)
        val detail = try {
            // Any exception thrown by fetchDetail is treated the same as a null result.
            fetchDetail(list.id)
        } catch (_: Exception) {
            null
        } ?: return ResolvedPriceRule(list, false)
        return ResolvedPriceRule(list.withDetail(detail), false)
    }

    /**
     * Scalar fields take the detail value and keep the list value when the detail's is null. The
     * id lists and price_breaks instead become empty when the detail lacks them, discarding what
     * the list entry held. customer_group_ids also keeps the list value when the detail holds JSON
     * null.
     */
    private fun PriceRuleDto.withDetail(d: PriceRuleDto): PriceRuleDto =
        copy(
            start_datetime = d.start_datetime ?: start_datetime,
            end_datetime = d.end_datetime ?: end_datetime,
            percent_off = d.percent_off ?: percent_off,
            fixed_off = d.fixed_off ?: fixed_off,
            customer_group_ids = d.customer_group_ids?.takeUnless { it.isJsonNull } ?: customer_group_ids,
            days_of_week = d.days_of_week ?: days_of_week,
            mix_and_match = d.mix_and_match ?: mix_and_match,
            fixed_total = d.fixed_total ?: fixed_total,
            fixed_total_includes_tax = d.fixed_total_includes_tax ?: fixed_total_includes_tax,
            fixed_total_limit = d.fixed_total_limit ?: fixed_total_limit,
            fixed_amount = d.fixed_amount ?: fixed_amount,
            fixed_amount_mode = d.fixed_amount_mode ?: fixed_amount_mode,
            fixed_amount_scope = d.fixed_amount_scope ?: fixed_amount_scope,
            item_ids = d.item_ids ?: emptyList(),
            item_kit_ids = d.item_kit_ids ?: emptyList(),
            category_ids = d.category_ids ?: emptyList(),
            tag_ids = d.tag_ids ?: emptyList(),
            manufacturer_ids = d.manufacturer_ids ?: emptyList(),
            location_ids = d.location_ids ?: emptyList(),
            excluded_tier_ids = d.excluded_tier_ids ?: emptyList(),
            price_breaks = d.price_breaks ?: emptyList(),
            disable_loyalty_for_rule = d.disable_loyalty_for_rule ?: disable_loyalty_for_rule
        )
}
