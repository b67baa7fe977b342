/*
 * One fixed-money offer rule: a mode with its amount or percent, a tax-inclusion flag, optional
 * categories, and a scope whose perItem check ignores padding and case, so " Item " counts as
 * per-row.
 */
package com.alravo.swpos.pricing

data class FixedOffer(
  val ruleId: Int,
  val name: String,
  val mode: FixedMode,
  val amount: Double,
  val percent: Double,
  val includesTax: Boolean,
  /**
   * Alcance de la oferta (`rule_actions.scope`): "sale" = todo el carrito (default),
   * "item" = oferta por renglón.
   */
  val scope: String = "sale",
  /** Categorías de la oferta; vacío por defecto. */
  val categoryIds: Set<Int> = emptySet(),
) {
  /** `scope` es "item", sin importar espacios ni mayúsculas. */
  val perItem: Boolean get() = scope.trim().equals("item", ignoreCase = true)
}
