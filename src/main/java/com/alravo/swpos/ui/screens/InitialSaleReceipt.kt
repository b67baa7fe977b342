package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.LocalSaleRow

/** Returns the initial receipt snapshot for a local sale row. */
internal fun PosViewModel.initialSaleReceipt(localId: Long): LocalSaleRow? =
    salesRepository.getSale(dbHelper.readableDatabase, localId)
