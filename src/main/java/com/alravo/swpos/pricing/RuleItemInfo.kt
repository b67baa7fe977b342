package com.alravo.swpos.pricing

/**
 * Info de um item necessária para o matching de regras.
 */
data class RuleItemInfo(
    val itemId: Int,
    val categoryId: Int?,
    val tagIds: Set<Int> = emptySet(),
    val manufacturerId: Int? = null,
    /**
     * Item NUNCA entra em regras de preço, ofertas ou descontos automaticos.
     */
    val disabledFromRules: Boolean = false,
)
