/*
 * Loads a held sale's detail by its id from the hold repository over the readable database.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.HeldSaleDetail

class ResumeDetailLoader(
    private val model: PosViewModel,
    private val id: Long,
) {
    fun load(): HeldSaleDetail? {
        val db = model.dbHelper.getReadableDatabase()
        return model.holdRepository.getHeldSaleDetail(db, id)
    }
}
