/*
 * Returns an order UUID only for menu_order messages, and rejects the message when both merchant
 * ids are present and differ.
 */
package com.alravo.swpos.pager

object MenuOrderMessages {

    const val TYPE = "menu_order"

    fun uuid(data: Map<String, String>, localMerchant: String): String? {
        if (data["type"] != TYPE) return null
        val sent = data["merchant_uuid"]?.trim().orEmpty()
        val local = localMerchant.trim()
        if (sent.isNotEmpty() && local.isNotEmpty() && sent != local) return null
        return data["order_uuid"]?.trim()?.takeIf { it.isNotEmpty() }
    }
}
