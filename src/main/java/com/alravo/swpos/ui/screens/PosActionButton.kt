/*
 * Pairs a strip action id with a label resource and an icon.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class PosActionButton(val id: PosStripId, val labelRes: Int, val icon: ImageVector)
