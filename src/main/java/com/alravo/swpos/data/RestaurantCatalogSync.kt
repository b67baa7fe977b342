/*
 * Pulls a restaurant's merchant identity, order types, delivery providers, floors, tables and
 * payment-type setting from a remote API into local SQLite tables and app preferences, and drives
 * pager registration and status changes. syncMerchant must succeed first: it stores res_uuid in
 * settings row 1, and every other call reads that value back through requireResUuid, throwing an
 * IOException until it exists. Each list sync fetches before touching the database, then swaps the
 * table's contents in one transaction, so a failed request or insert leaves the previous rows in
 * place. clear wipes those tables and res_uuid, so the other calls fail again until syncMerchant
 * runs.
 */
package com.alravo.swpos.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.alravo.swpos.network.RestaurantPagerDoneRequest
import com.alravo.swpos.network.RestaurantPagerReadyRequest
import com.alravo.swpos.network.RestaurantPagerRequest
import com.alravo.swpos.network.RestaurantPagerResponse
import com.alravo.swpos.network.RestaurantRetrofit
import com.alravo.swpos.pager.PagerPayloads
import com.alravo.swpos.pager.PagerStore
import com.alravo.swpos.pager.PosPushTokens

import java.io.IOException

import retrofit2.Response

class RestaurantCatalogSync {
    /**
     * Shared client for all res_uuid-scoped calls; syncMerchant instead builds its own client from
     * the stored subdomain.
     */
    private val catalog = RestaurantRetrofit.createCatalog()

    fun clear(context: Context, db: SQLiteDatabase) {
        // Read before the transaction because the update below sets res_uuid to NULL, and the old
        // value is still needed to notify PosPushTokens after the wipe commits.
        val previousMerchant = PagerStore.readResUuid(db)
        db.beginTransaction()
        try {
            db.delete("order_types", null, null)
            db.delete("delivery_providers", null, null)
            db.delete("floors", null, null)
            db.delete("restaurant_tables", null, null)
            db.delete("pagers", null, null)
            val v = ContentValues()
            v.putNull("res_uuid")
            db.update("settings", v, "id = ?", arrayOf("1"))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Runs only after a committed wipe and is skipped when no merchant was stored, so calling
        // clear twice in a row notifies at most once.
        if (!previousMerchant.isNullOrBlank()) {
            PosPushTokens.onMerchantCleared(context, previousMerchant)
        }
    }

    suspend fun syncMerchant(context: Context, db: SQLiteDatabase) {
        val sub = ApiConfigStore(context).getSubdomain()?.trim().orEmpty()
        // A blank or whitespace-only subdomain fails here, before any client is built or request
        // is sent.
        if (sub.isEmpty()) throw IOException("Missing store subdomain")
        val api = RestaurantRetrofit.create(sub)
        val response = api.getMerchant(CENTRAL_APP_KEY)
        val body = requireBody(response, "merchant")
        // The uuid is trimmed first, so a whitespace-only value is rejected rather than stored.
        val uuid = body.uuid.trim()
        if (uuid.isEmpty()) throw IOException("Empty merchant response")
        val v = ContentValues()
        v.put("res_uuid", uuid)
        db.update("settings", v, "id = ?", arrayOf("1"))
        // Called only after the settings update, with the same trimmed uuid that was written.
        PosPushTokens.onMerchantKnown(context, uuid)
    }

    suspend fun syncOrderTypes(db: SQLiteDatabase) {
        val resUuid = requireResUuid(db)
        val response = catalog.getOrderTypes(CENTRAL_APP_KEY, resUuid)
        val body = requireBody(response, "order types")
        // Rows with a null or blank name are skipped, and selected maps true to 1 and both false
        // and null to 0. An empty list from the server leaves the table empty.
        replaceRows(db, "order_types") {
            for (row in body.order_types) {
                val name = row.name?.trim().orEmpty()
                if (name.isEmpty()) continue
                val v = ContentValues()
                v.put("name", name)
                v.putNullableText("uuid", row.uuid)
                v.put("status", row.status)
                v.put("selected", if (row.selected == true) 1 else 0)
                db.insert("order_types", null, v)
            }
        }
    }

    suspend fun syncDeliveryProviders(db: SQLiteDatabase) {
        val resUuid = requireResUuid(db)
        val response = catalog.getDeliveryProviders(CENTRAL_APP_KEY, resUuid)
        val body = requireBody(response, "delivery providers")
        replaceRows(db, "delivery_providers") {
            for (row in body.delivery_providers) {
                val name = row.name?.trim().orEmpty()
                if (name.isEmpty()) continue
                val v = ContentValues()
                v.put("name", name)
                v.putNullableText("uuid", row.uuid)
                v.putNullableText("image", row.image)
                v.put("status", row.status)
                v.put("selected", if (row.selected == true) 1 else 0)
                db.insert("delivery_providers", null, v)
            }
        }
    }

    suspend fun syncFloors(db: SQLiteDatabase) {
        val resUuid = requireResUuid(db)
        val response = catalog.getFloors(CENTRAL_APP_KEY, resUuid)
        val body = requireBody(response, "floors")
        replaceRows(db, "floors") {
            for (row in body.floors) {
                // Floors without a usable uuid are dropped; the stored uuid is trimmed, while name
                // goes through putNullableText untrimmed.
                val uuid = row.uuid.trim()
                if (uuid.isEmpty()) continue
                val v = ContentValues()
                v.put("uuid", uuid)
                v.putNullableText("name", row.name)
                v.put("tables_count", row.tables_count)
                db.insert("floors", null, v)
            }
        }
    }

    suspend fun syncPaymentType(context: Context, db: SQLiteDatabase) {
        val resUuid = requireResUuid(db)
        val response = catalog.getSetting(CENTRAL_APP_KEY, resUuid, "payment_type")
        // A failed setting request is not an error: the error body is closed to release the
        // connection and the stored preference keeps its old value.
        if (!response.isSuccessful) {
            response.errorBody()?.close()
            return
        }
        // A missing body or value becomes empty and so maps to "after"; case and padding are
        // ignored, e.g. " Before " becomes "before".
        val value = response.body()
            ?.value
            ?.trim()
            ?.lowercase()
            .orEmpty()
        // Anything other than "before" falls back to "after".
        AppPreferencesStore(context).setPaymentType(
            if (value == "before") {
                "before"
            } else {
                "after"
            },
        )
    }

    suspend fun syncTables(db: SQLiteDatabase) {
        val resUuid = requireResUuid(db)
        val response = catalog.getTables(CENTRAL_APP_KEY, resUuid)
        val body = requireBody(response, "tables")
        // Same replace pattern as floors; floor and location names are copied as sent, not looked
        // up in the floors table.
        replaceRows(db, "restaurant_tables") {
            for (row in body.tables) {
                val uuid = row.uuid.trim()
                if (uuid.isEmpty()) continue
                val v = ContentValues()
                v.put("uuid", uuid)
                v.putNullableText("name", row.name)
                v.put("total_seates", row.total_seates)
                v.putNullableText("floor_uuid", row.floor_uuid)
                v.putNullableText("floor_name", row.floor_name)
                v.putNullableText("location_uuid", row.location_uuid)
                v.putNullableText("location_name", row.location_name)
                db.insert("restaurant_tables", null, v)
            }
        }
    }

    suspend fun registerPager(
        db: SQLiteDatabase,
        number: String,
        clientToken: String,
    ): String {
        val resUuid = requireResUuid(db)
        val response = catalog.createPager(
            CENTRAL_APP_KEY,
            RestaurantPagerRequest(resUuid, number, clientToken),
        )
        // Only a 422 whose body mentions the number being taken becomes PagerNumberTakenException;
        // any other 422 falls through to requireBody, which throws an IOException carrying the
        // status code.
        if (response.code() == 422) {
            val errBody = response.errorBody()?.string().orEmpty()
            if (errBody.contains("already been taken")) {
                throw PagerNumberTakenException()
            }
        }
        val row = requireBody(response, "pager")
        // Shadows the parameter, so the caller receives the server's trimmed number rather than
        // the one it requested.
        val number = row.number.trim()
        // The server must hand back a four-digit pager number.
        if (!Regex("\\d{4}").matches(number)) throw IOException("Empty pager response")
        // Saved locally only after the number passes the check, keyed by clientToken.
        PagerStore.upsertRegistered(db, clientToken, row)
        return number
    }

    suspend fun listPagers(db: SQLiteDatabase): List<RestaurantPagerResponse> {
        val resUuid = requireResUuid(db)
        val response = catalog.getPagers(CENTRAL_APP_KEY, resUuid)
        if (!response.isSuccessful) {
            response.errorBody()?.close()
            throw IOException("Unexpected error syncing pagers (HTTP ${response.code()})")
        }
        // The raw body is read as text and handed to PagerPayloads.parse; a null parse result
        // becomes an IOException.
        val body = response.body()?.string()
        return PagerPayloads.parse(body) ?: throw IOException("Unexpected pager list")
    }

    suspend fun markPagerReady(
        db: SQLiteDatabase,
        clientToken: String,
    ): RestaurantPagerResponse {
        val resUuid = requireResUuid(db)
        val row = requireBody(
            catalog.markPagerReady(
                CENTRAL_APP_KEY,
                RestaurantPagerReadyRequest(resUuid, clientToken),
            ),
            "pager",
        )
        // Local state changes only after the server accepts the change, so a failed request leaves
        // the stored pager untouched.
        PagerStore.upsertReady(db, clientToken, row)
        return row
    }

    suspend fun markPagerDone(
        db: SQLiteDatabase,
        clientToken: String,
    ): RestaurantPagerResponse {
        val resUuid = requireResUuid(db)
        val row = requireBody(
            catalog.markPagerDone(
                CENTRAL_APP_KEY,
                RestaurantPagerDoneRequest(resUuid, clientToken),
            ),
            "pager",
        )
        // Unlike markPagerReady, only the token is used locally; the server row is simply returned
        // to the caller.
        PagerStore.markDone(db, clientToken)
        return row
    }

    private fun requireResUuid(db: SQLiteDatabase): String {
        // Throws when settings row 1 is missing, its res_uuid is NULL, or the value is blank after
        // trimming; otherwise yields the trimmed value.
        val resUuid = db.rawQuery("SELECT res_uuid FROM settings WHERE id = 1", null).use { c ->
            if (!c.moveToFirst() || c.isNull(0)) null else c.getString(0)
        }?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw IOException("Missing restaurant merchant")
        return resUuid
    }

    /**
     * The delete and the inserts share one transaction: if insert throws, endTransaction rolls the
     * delete back and the old rows survive. Callers finish their network request before calling
     * this, so no request runs while the transaction is open.
     */
    private inline fun replaceRows(db: SQLiteDatabase, table: String, insert: () -> Unit) {
        db.beginTransaction()
        try {
            db.delete(table, null, null)
            insert()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Non-2xx statuses and a null body both become IOExceptions naming the resource, e.g. a 500 on
     * floors gives "Unexpected error syncing floors (HTTP 500)".
     */
    private fun <T> requireBody(response: Response<T>, resource: String): T {
        if (!response.isSuccessful) {
            throw IOException("Unexpected error syncing $resource (HTTP ${response.code()})")
        }
        return response.body() ?: throw IOException("Empty $resource response")
    }

    private fun ContentValues.putNullableText(key: String, value: String?) {
        // Blank values are stored as SQL NULL; non-blank values are stored untrimmed, so " A "
        // keeps its spaces.
        if (value.isNullOrBlank()) putNull(key) else put(key, value)
    }

    companion object {
        /**
         * Sent as the first argument of every merchant, catalog and pager call.
         */
        private const val CENTRAL_APP_KEY = "YOUR_CENTRAL_APP_KEY"
    }
}
