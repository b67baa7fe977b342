/*
 * Defines the string codes for pricing rule types, plus ITEM_LEVEL, the subset of types that
 * change an item's own price in the cart.
 */
package com.alravo.swpos.pricing

object RuleTypes {
    const val SIMPLE_DISCOUNT = "simple_discount"
    const val BUY_X_GET_DISCOUNT = "buy_x_get_discount"
    const val BUY_X_GET_Y_FREE = "buy_x_get_y_free"
    const val ADVANCED_DISCOUNT = "advanced_discount"
    /**
     * Left out of ITEM_LEVEL, like SPEND_X_GET_DISCOUNT below.
     */
    const val FIXED_AMOUNT = "fixed_amount"
    /** "Gaste R$ X no carrinho e ganhe Y% (ou R$ Y) off". */
    const val SPEND_X_GET_DISCOUNT = "spend_x_get_discount"

    /** Tipos que mudam o preço do ITEM no carrinho. */
    val ITEM_LEVEL = setOf(SIMPLE_DISCOUNT, BUY_X_GET_DISCOUNT, BUY_X_GET_Y_FREE, ADVANCED_DISCOUNT)
}
