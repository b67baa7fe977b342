package com.alravo.swpos.pricing

import com.alravo.swpos.data.CartItem

/** Resultado da precificação. */
data class PricingResult(
    /** Itens com os preços calculados. */
    val items: List<CartItem>,
    /** Oferta fixa calculada, ou null. */
    val fixedOffer: FixedOffer?,
    /** Se a oferta fixa foi aplicada aos itens que batem a regra. */
    val fixedOfferApplied: Boolean,
    /** Descontos de nível carrinho. */
    val cartDiscounts: List<CartDiscount>,
)
