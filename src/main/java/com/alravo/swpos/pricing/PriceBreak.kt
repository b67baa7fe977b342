/*
 * A quantity threshold carrying an optional fixed or percentage reduction.
 */
package com.alravo.swpos.pricing

data class PriceBreak(val minQty: Double, val fixedOff: Double?, val percentOff: Double?)
