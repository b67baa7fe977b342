/*
 * Enumerates visual tones for a chip: neutral, success, pending or danger.
 */
package com.alravo.swpos.ui.screens

private enum class ChipTone { Neutral, Success, Pending, Danger }
