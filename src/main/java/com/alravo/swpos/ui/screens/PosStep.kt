/*
 * Point-of-sale stages, declared as cart, then payment, then receipt.
 */
package com.alravo.swpos.ui.screens

enum class PosStep { CART, PAYMENT, RECEIPT }
