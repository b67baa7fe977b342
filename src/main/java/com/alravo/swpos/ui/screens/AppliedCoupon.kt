/*
 * Holds an applied coupon's rule id, code and name; equality compares all three.
 */
package com.alravo.swpos.ui.screens

data class AppliedCoupon(val ruleId: Int, val code: String, val name: String)
