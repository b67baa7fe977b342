package com.alravo.swpos.pricing

/**
 * Un descuento automático aplicado sobre el carrito: regla, nombre y monto en
 * centavos, con el desglose opcional por cantidad y precio unitario. Puro.
 */
data class CartDiscount(
  val ruleId: Int,
  val name: String,
  val cents: Long,
  val quantity: Int = -1, // -1 = sin desglose por cantidad
  val unitPrice: Double = 0.0,
)
