/*
 * Holds immutable orders-screen state: the table filter, a pending flag, sale and menu-order
 * lists, the open sale or menu order, and a busy flag with a nullable error for each action.
 */
package com.alravo.swpos.ui.screens

/**
 * Every field has a default, so OrdersUiState() is the empty starting state with nothing selected,
 * loaded or in progress.
 */
data class OrdersUiState(
    val tables: List<OrderTableOption> = emptyList(),
    val selectedTableKey: String? = null,
    val pendingOnly: Boolean = false,
    val sales: List<OrderSaleRow> = emptyList(),
    val menuOrders: List<MenuOrderTicket> = emptyList(),
    val selectedSale: OrderSaleRow? = null,
    val markingFoodReady: Boolean = false,
    val foodReadyError: String? = null,
    val markingDone: Boolean = false,
    val doneError: String? = null,
    val menuOrderUuid: String? = null,
    val menuOrder: MenuOrderTicket? = null,
    val menuOrderLoading: Boolean = false,
    val menuOrderError: String? = null,
    val approvingMenuOrder: Boolean = false,
    val menuOrderApproveError: String? = null,
)
