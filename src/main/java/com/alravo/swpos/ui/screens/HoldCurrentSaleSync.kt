/*
 * Pushes the current cart to the server as a held sale and returns null on success or an error
 * message on failure. Session ids and the API pair are checked first. The cart is then turned into
 * server lines for the location. The shared linkedServerSaleId reference both feeds the push and
 * receives the new server id.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.R
import kotlin.jvm.internal.Ref

internal class HoldCurrentSaleSync(
  private val viewModel: PosViewModel,
  private val state: PosUiState,
  private val holdId: Long,
  private val customer: CustomerRow?,
  private val linkedServerSaleId: Ref.ObjectRef<Int?>,
) {
  suspend operator fun invoke(): String? {
        val locationId = viewModel.sessionStore.getLocationId()
        val registerId = viewModel.sessionStore.getRegisterId()
        val employeeId = viewModel.sessionStore.getEmployeeId()
        val api = viewModel.suspendedHoldSync.api(viewModel.apiConfigStore)
        // A missing session is reported before a missing API, even when both are absent.
        if (locationId == null || registerId == null || employeeId == null) {
          return viewModel.appString(R.string.pos_error_missing_session)
        }
        if (api == null) {
          return viewModel.appString(R.string.pos_api_not_configured)
        }
        val lines =
          viewModel.salesRepository.cartLinesForServer(
            viewModel.dbHelper.readableDatabase,
            state.cartItems,
            locationId,
          )
        val result =
          viewModel.suspendedHoldSync.push(
            api.first,
            api.second,
            holdId,
            locationId,
            registerId,
            employeeId,
            customer?.personId,
            lines,
            linkedServerSaleId.element,
          )
        val sid = result.serverSaleId
        if (sid != null) {
          viewModel.holdRepository.saveServerSaleId(
            viewModel.dbHelper.writableDatabase,
            holdId,
            sid,
          )
          // Writing back into the shared reference lets the caller's next push pass this id.
          linkedServerSaleId.element = sid
          return null
        }
        return result.error ?: "Sync failed"
  }
}
