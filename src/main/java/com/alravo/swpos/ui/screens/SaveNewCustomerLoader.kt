/*
 * Saves a checkout customer locally, then pushes that person's pending changes, but only when
 * online with a subdomain and API key set, before reading the row back. Each return looks up by id
 * first and falls back to a name-and-phone search.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.network.RetrofitFactory
import com.alravo.swpos.util.ConnectivityHelper

class SaveNewCustomerLoader(
    private val model: PosViewModel,
    private val editingId: Int?,
    private val firstName: String,
    private val phone: String,
    private val address: String,
) {
    suspend fun load(): CustomerRow? {
        val writable = model.dbHelper.getWritableDatabase()
        // An edit keeps the existing id, while a new customer takes the id that insertLocalCreate
        // returns, given the employee username and the literal "checkout".
        val personId: Int = if (editingId != null) {
            model.customerRepository.insertLocalUpdate(writable, editingId, firstName, phone, address)
            editingId
        } else {
            model.customerRepository.insertLocalCreate(
                writable,
                firstName,
                phone,
                address,
                model.sessionStore.getEmployeeUsername(),
                "checkout",
            )
        }
        // Being offline, or lacking a subdomain or key, skips syncing, but the locally written row
        // is still returned.
        if (!ConnectivityHelper.isOnline(model.getApplication())) {
            return model.loadCustomerById(personId)
                ?: model.findCustomerByName(firstName, phone)
        }
        val sub = model.apiConfigStore.getSubdomain()
        val key = model.apiConfigStore.getApiKey()
        if (sub.isNullOrBlank()) {
            return model.loadCustomerById(personId)
                ?: model.findCustomerByName(firstName, phone)
        }
        if (key.isNullOrBlank()) {
            return model.loadCustomerById(personId)
                ?: model.findCustomerByName(firstName, phone)
        }
        val api = RetrofitFactory.create(sub)
        // Push this person's pending local changes before reading the row back
        for (changeId in model.customerRepository.pendingChangeIdsForPerson(writable, personId)) {
            // Changes are tried one at a time, and the return value is not checked before the
            // final lookup.
            model.customerRepository.trySyncChange(changeId, api, key, writable)
        }
        return model.loadCustomerById(personId)
            ?: model.findCustomerByName(firstName, phone)
    }
}
