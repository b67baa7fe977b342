/*
 * Mirrors the restaurant's menu orders into the local menu_orders table and reads them back.
 * pullList and pullOne both need a restaurant uuid read through PagerStore, and they return early
 * with no network call when it is empty. They fetch through the catalog Retrofit API, throw
 * IllegalStateException carrying the HTTP status on failure, and pass good results to save.
 * saveAll wraps many save calls in one transaction, and readAll rebuilds orders from the JSON
 * payload column that save writes.
 */
package com.alravo.swpos.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.alravo.swpos.network.RestaurantMenuOrderResponse
import com.alravo.swpos.network.RestaurantRetrofit
import com.alravo.swpos.network.VswGson
import com.alravo.swpos.pager.PagerStore

object MenuOrderStore {
    suspend fun pullList(context: Context) {
        val db = SwposDbHelper.getInstance(context)
        val resUuid = PagerStore.readResUuid(db.readableDatabase).orEmpty()
        // With no restaurant uuid there is nothing to fetch, and the table is left untouched.
        if (resUuid.isEmpty()) return
        val api = RestaurantRetrofit.createCatalog()
        val response = api.getMenuOrders(
            "YOUR_API_KEY",
            resUuid
        )
        val body = response.body()?.orders.orEmpty()
        // On failure nothing is written, so the previously stored orders stay as they were.
        if (!response.isSuccessful) {
            throw IllegalStateException("status ${response.code()}")
        }
        saveAll(db.writableDatabase, body)
    }

    suspend fun pullOne(context: Context, uuid: String): RestaurantMenuOrderResponse? {
        val db = SwposDbHelper.getInstance(context)
        val resUuid = PagerStore.readResUuid(db.readableDatabase).orEmpty()
        if (resUuid.isEmpty() || uuid.isBlank()) return null
        val api = RestaurantRetrofit.createCatalog()
        val response = api.getMenuOrder(
            "YOUR_API_KEY",
            uuid,
            resUuid
        )
        val order = response.body()
        // A missing body or a blank uuid also counts as failure, because save would not store such
        // an order.
        if (!response.isSuccessful || order == null || order.uuid.isBlank()) {
            throw IllegalStateException("status ${response.code()}")
        }
        save(db.writableDatabase, order)
        return order
    }

    fun saveAll(db: SQLiteDatabase, orders: List<RestaurantMenuOrderResponse>) {
        // One transaction makes the batch all-or-nothing: an exception from any save skips
        // setTransactionSuccessful, and endTransaction then rolls the whole batch back.
        db.beginTransaction()
        try {
            orders.forEach { order ->
                if (order.uuid.isNotBlank()) save(db, order)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun save(db: SQLiteDatabase, order: RestaurantMenuOrderResponse) {
        // Blank uuids are dropped here as well, so direct callers get the same guard as saveAll.
        if (order.uuid.isBlank()) return
        // With CONFLICT_REPLACE, a row that clashes on a unique constraint is deleted and
        // rewritten, so pulling the same order again updates it instead of failing.
        db.insertWithOnConflict(
            "menu_orders",
            null,
            ContentValues().apply {
                put("uuid", order.uuid)
                put("placed_at", order.datetime)
                put("table_name", order.table_name)
                put("table_uuid", order.table_uuid)
                // The whole order is kept as JSON, and readAll rebuilds orders only from this
                // column.
                put("payload", VswGson.instance.toJson(order))
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    fun readAll(db: SQLiteDatabase): List<RestaurantMenuOrderResponse> {
        // Newest placed_at comes first, and uuid breaks ties so that equal timestamps keep a
        // stable order.
        db.rawQuery(
            "SELECT payload\nFROM menu_orders\nORDER BY placed_at DESC, uuid DESC",
            null
        ).use { c ->
            val payloadIdx = c.getColumnIndexOrThrow("payload")
            val out = mutableListOf<RestaurantMenuOrderResponse>()
            while (c.moveToNext()) {
                val payload = c.getString(payloadIdx) ?: continue
                // A row whose payload fails to parse is skipped rather than aborting the whole
                // read.
                val order = try {
                    VswGson.instance.fromJson(payload, RestaurantMenuOrderResponse::class.java)
                } catch (_: Exception) {
                    null
                }
                if (order != null && order.uuid.isNotBlank()) out.add(order)
            }
            return out
        }
    }
}
