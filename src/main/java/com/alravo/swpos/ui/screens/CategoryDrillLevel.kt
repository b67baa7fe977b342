/*
 * Marks the browsing depth: top categories, subcategories, or the item list.
 */
package com.alravo.swpos.ui.screens

enum class CategoryDrillLevel { TOP, SUB, ITEMS }
