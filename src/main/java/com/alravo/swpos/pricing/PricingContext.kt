package com.alravo.swpos.pricing

import com.alravo.swpos.data.CartItem
import com.alravo.swpos.util.LineTaxResult

/**
 * Contexto de precificação usado pelo engine.
 */
data class PricingContext(
    /** Regras de preço consideradas. */
    val rules: List<PriceRule>,
    /** [itemId] -> info do item. */
    val itemInfo: Map<Int, RuleItemInfo>,
    /** Árvore de categorias (child -> parent). */
    val categoryParent: Map<Int, Int>,
    /** Grupo do cliente selecionado (null para consumidor avulso). */
    val customerGroupId: Int?,
    /** Regras acionáveis por cupom nesta venda. */
    val couponRuleIds: Set<Int>,
    /** Localidade do caixa. */
    val locationId: Int?,
    /** Data da venda. */
    val today: String,
    /** Timestamp da venda. */
    val now: String = "",
    /** Dia da semana. */
    val dayOfWeek: Int,
    /** Oferta fixa já aplicada no carrinho? */
    val fixedOfferApplied: Boolean = false,
    /**
     * Calcula usos de uma regra a partir de uma data.
     */
    val fixedOfferUses: (ruleId: Int, since: String) -> Int = { _, _ -> 0 },
    /**
     * Id do item de desconto.
     */
    val discountItemId: Int = 0,
    /**
     * Calcula os impostos de uma lista de itens.
     */
    val taxCalc: (List<CartItem>) -> LineTaxResult = { LineTaxResult() },
)
