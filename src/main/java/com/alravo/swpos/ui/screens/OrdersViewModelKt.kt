/*
 * Builds display tickets from network order responses and decides whether a ticket or a sale row
 * belongs to a chosen table. Optional text fields are trimmed, and blank ones become null. Money
 * goes through Money.toCents. Both table predicates follow the same rule: a uuid match comes
 * first, and the name is compared only when either uuid is missing.
 */
@file:JvmName("OrdersViewModelKt")

package com.alravo.swpos.ui.screens

import com.alravo.swpos.network.RestaurantMenuOrderResponse
import com.alravo.swpos.util.Money
import kotlin.ranges.coerceAtLeast

/**
 * Each line amount is quantity, clamped at zero, times unit price. For example, quantity 3 at
 * price 2.5 gives 7.5 before toCents, and quantity -1 gives 0. The total is taken from the
 * response as given and is not summed from the lines.
 */
internal fun RestaurantMenuOrderResponse.toTicket(): MenuOrderTicket = MenuOrderTicket(
    uuid = uuid,
    tableName = table_name.present(),
    tableUuid = table_uuid.present(),
    locationName = location_name.present(),
    placedAt = datetime.present(),
    customerName = customer_name.present(),
    customerPhone = customer_phone.present(),
    customerStreet = customer_street.present(),
    customerApartment = customer_apartment.present(),
    customerTime = customer_time.present(),
    payment = payment.present(),
    orderType = order_type.present(),
    status = order_status.trim(),
    lines = lines.map { MenuOrderLine(it.name, it.detail, it.quantity, Money.toCents(it.quantity.coerceAtLeast(0) * it.price)) },
    totalCents = Money.toCents(total)
)

/**
 * A value such as "  A1 " becomes "A1", while null and whitespace-only values become null.
 */
private fun String?.present(): String? = this?.trim()?.ifEmpty { null }

// A table uuid match wins; when both sides carry a uuid that differs, the name is not consulted.
internal fun MenuOrderTicket.matches(table: OrderTableOption): Boolean {
    val saleTable = tableUuid.orEmpty().trim()
    val saleTableName = tableName.orEmpty().trim()
    val targetTableId = table.uuid.orEmpty().trim()
    // If the table has no uuid but the ticket does, the names decide. Names are compared
    // case-insensitively.
    when {
        targetTableId.isNotEmpty() && saleTable == targetTableId -> return true
        saleTable.isNotEmpty() && targetTableId.isNotEmpty() -> return false
        else -> return saleTableName.equals(table.name, ignoreCase = true)
    }
}

/**
 * Applies the ticket rules to a sale row's table fields.
 */
internal fun OrderSaleRow.matches(table: OrderTableOption): Boolean {
    val saleTable = tableUuid.orEmpty().trim()
    val saleTableName = tableName.orEmpty().trim()
    val targetTableId = table.uuid.orEmpty().trim()
    when {
        targetTableId.isNotEmpty() && saleTable == targetTableId -> return true
        saleTable.isNotEmpty() && targetTableId.isNotEmpty() -> return false
        else -> return saleTableName.equals(table.name, ignoreCase = true)
    }
}
