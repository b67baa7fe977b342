/*
 * Names the three modes a settings PIN prompt can be in.
 */
package com.alravo.swpos.ui.screens

enum class SettingsPinPrompt { UNLOCK, SET, CONFIRM }
