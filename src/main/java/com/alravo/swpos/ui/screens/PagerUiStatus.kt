/*
 * Enumerates pager action stages: idle, sending, ready and failed.
 */
package com.alravo.swpos.ui.screens

enum class PagerUiStatus { Idle, Sending, Ready, Failed }
