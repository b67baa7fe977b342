/*
 * The three modes a FixedOffer carries in its mode field.
 */
package com.alravo.swpos.pricing

/** Modo de una oferta de dinero fijo ([FixedOffer]). */
enum class FixedMode {
  TOTAL,
  DISCOUNT,
  PERCENT,
}
