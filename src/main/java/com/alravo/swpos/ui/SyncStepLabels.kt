/*
 * Turns SyncRunner's English step labels into the app's strings; a label without a string (such as
 * "Payment type") is shown as it is.
 */
package com.alravo.swpos.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.alravo.swpos.R

/**
 * Keys must match the runner's labels exactly, case and spacing included; a label differing by one
 * character falls back to its English text.
 */
private val stepStrings = mapOf(
    "Settings" to R.string.sync_step_settings,
    "Subscription" to R.string.sync_step_subscription,
    "Tax classes" to R.string.sync_step_tax_classes,
    "Registers" to R.string.sync_step_registers,
    "Categories" to R.string.sync_step_categories,
    "Locations" to R.string.sync_step_locations,
    "Employees" to R.string.sync_step_employees,
    "Giftcards" to R.string.sync_step_giftcards,
    "Price rules" to R.string.sync_step_price_rules,
    "Items" to R.string.sync_step_items,
    "Customers" to R.string.sync_step_customers,
    "Merchant" to R.string.sync_step_merchant,
    "Order types" to R.string.sync_step_order_types,
    "Delivery providers" to R.string.sync_step_delivery_providers,
    "Floors" to R.string.sync_step_floors,
    "Tables" to R.string.sync_step_tables,
)

/**
 * Usable wherever a Context is at hand, outside composition; the string is resolved through that
 * context, so it follows that context's locale.
 */
fun syncStepLabel(context: Context, label: String): String =
    stepStrings[label]?.let { context.getString(it) } ?: label

/**
 * Compose form that takes the context from LocalContext, so the text follows the current
 * composition's locale and configuration.
 */
@Composable
fun syncStepLabel(label: String): String = syncStepLabel(LocalContext.current, label)
