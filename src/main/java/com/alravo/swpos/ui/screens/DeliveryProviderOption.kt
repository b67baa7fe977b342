/*
 * Pairs a delivery provider name with an image URL that may be null.
 */
package com.alravo.swpos.ui.screens

data class DeliveryProviderOption(val name: String, val imageUrl: String?)
