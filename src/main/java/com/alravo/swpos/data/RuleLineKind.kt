/*
 * SaleDiscountLines treats CART_DISCOUNT lines with no real item id specially.
 */
package com.alravo.swpos.data

/** Cart line origin for price rules. */
enum class RuleLineKind {
    NONE,
    FREE,
    GET,
    CART_DISCOUNT
}
