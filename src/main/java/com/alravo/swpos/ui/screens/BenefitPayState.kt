/*
 * Lists payment flow stages: idle, connecting, QR shown, then success or failure.
 */
package com.alravo.swpos.ui.screens

enum class BenefitPayState { IDLE, CONNECTING, QR_SHOWN, SUCCESS, FAILED }
