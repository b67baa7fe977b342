/*
 * Turns a stored sale or a held cart into receipt bytes and sends them to the built-in printer, a
 * Bluetooth address or an IP and port. Restaurant mode prints kitchen tickets plus customer copies
 * on every customer printer in the repository; otherwise the single printer from
 * PrinterConfigStore is used. Every customer path first merges receipt settings and a cached logo
 * path into the data and then sends it as many times as the copy-count preference says. Failures
 * come back as Result values, not thrown exceptions.
 */
package com.alravo.swpos.printer

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.alravo.swpos.data.AppPreferencesStore
import com.alravo.swpos.data.CartItem
import com.alravo.swpos.data.CompanyLogoStore
import com.alravo.swpos.data.LocalPrinter
import com.alravo.swpos.data.PrinterConfigStore
import com.alravo.swpos.data.PrinterRepository
import com.alravo.swpos.data.ReceiptConfigStore
import com.alravo.swpos.data.RestaurantSettings
import com.alravo.swpos.util.Money

object ReceiptPrinter {
    /**
     * A single repository instance serves every call, because the object is a singleton.
     */
    private val printerRepository = PrinterRepository()

    suspend fun printReceipt(
        context: Context,
        db: SQLiteDatabase,
        localSaleId: Long
    ): Result<Unit> {
        // The mode is read from the database on each call, so a mode change takes effect at the
        // next print.
        return if (RestaurantSettings.isRestaurant(db)) {
            printRestaurantSale(context, db, localSaleId)
        } else {
            printCustomerReceiptLegacy(context, db, localSaleId)
        }
    }

    fun isPrintConfigured(context: Context, db: SQLiteDatabase): Boolean {
        return if (RestaurantSettings.isRestaurant(db)) {
            // In restaurant mode either a repository printer or the single stored printer counts
            // as configured.
            printerRepository.hasConfiguredPrinter(db) || PrinterConfigStore(context).isConfigured()
        } else {
            PrinterConfigStore(context).isConfigured()
        }
    }

    private suspend fun printRestaurantSale(
        context: Context,
        db: SQLiteDatabase,
        localSaleId: Long
    ): Result<Unit> {
        // This runs before any ticket or customer-printer lookup, so those lookups see whatever
        // the migration writes.
        printerRepository.migrateLegacyIfNeeded(db, PrinterConfigStore(context))
        val errors = mutableListOf<String>()
        var anySuccess = false
        // Kitchen tickets go out first, and one failing ticket does not stop the others.
        val kitchenTickets = KitchenTicketRepository.buildTickets(db, localSaleId)
        kitchenTickets.forEach { ticket ->
            val bytes = EscPosKitchenTicketBuilder.build(ticket)
            val result = sendBytes(context, ticket.printer, bytes)
            if (result.isSuccess) anySuccess = true
            // If the exception has no message, its class name is used so the error list never gets
            // a null entry.
            result.exceptionOrNull()?.let { errors.add(it.message ?: it.javaClass.simpleName) }
        }

        val customerPrinters = printerRepository.getCustomerPrinters(db)
        if (customerPrinters.isNotEmpty()) {
            val data = ReceiptRepository.buildReceiptData(db, localSaleId)
                ?: return Result.failure(IllegalStateException("Sale not found"))
            val logoCachePath = CompanyLogoStore.ensureDownloaded(context, db)
            val customerData = applyReceiptConfig(context, data).copy(
                logoPath = logoCachePath ?: data.logoPath
            )
            val bytes = EscPosReceiptBuilder.build(customerData)
            // The bytes are built once and reused, so 3 printers with 2 copies each means 6 sends
            // of the same bytes, each counted on its own.
            val copies = copyCount(context)
            customerPrinters.forEach { printer ->
                repeat(copies) {
                    val result = sendBytes(context, printer, bytes)
                    if (result.isSuccess) anySuccess = true
                    result.exceptionOrNull()?.let { errors.add(it.message ?: it.javaClass.simpleName) }
                }
            }
        }

        return when {
            // One error fails the whole call even if other sends worked. Distinct collapses
            // repeats, so the same timeout on three copies appears once in the "; "-joined
            // message.
            errors.isNotEmpty() -> Result.failure(IllegalStateException(errors.distinct().joinToString("; ")))
            // This is reached only when every send worked. With no tickets and no customer
            // printers nothing is sent, and the call falls through to the failure below.
            anySuccess -> Result.success(Unit)
            else -> Result.failure(IllegalStateException("No printer configured"))
        }
    }

    private suspend fun printCustomerReceiptLegacy(
        context: Context,
        db: SQLiteDatabase,
        localSaleId: Long
    ): Result<Unit> {
        val data = ReceiptRepository.buildReceiptData(db, localSaleId)
            ?: return Result.failure(IllegalStateException("Sale not found"))
        val store = PrinterConfigStore(context)
        // The sale is checked before the printer, so a missing sale is reported even when no
        // printer is set up.
        if (!store.isConfigured()) return Result.failure(IllegalStateException("No printer configured"))
        val logoCachePath = CompanyLogoStore.ensureDownloaded(context, db)
        val receiptData = applyReceiptConfig(context, data).copy(
            logoPath = logoCachePath ?: data.logoPath
        )
        val bytes = EscPosReceiptBuilder.build(receiptData)
        // Unlike the restaurant loops, these copies stop at the first failure.
        return sendCopies(context, store, bytes)
    }

    suspend fun printHeldSale(
        context: Context,
        db: SQLiteDatabase,
        holdId: Long,
        customerId: Int?,
        customerName: String?,
        employeeUsername: String?,
        locationId: Int?,
        cartItems: List<CartItem>,
        tableName: String? = null
    ): Result<Unit> {
        val base = ReceiptRepository.buildHeldReceiptData(
            db, holdId, customerId, customerName, employeeUsername.orEmpty(), locationId, cartItems, tableName
        )
        val logoCachePath = CompanyLogoStore.ensureDownloaded(context, db)
        val configuredBase = applyReceiptConfig(context, base).copy(
            logoPath = logoCachePath ?: base.logoPath
        )
        // A held sale is printed as not yet paid
        val data = configuredBase.copy(
            paidDisplay = Money.centsToDisplay(0L),
            paymentTypeDisplay = ReceiptConfigStore.label("Unpaid", "غير مدفوع", configuredBase.receiptLanguage),
            changeDisplay = Money.centsToDisplay(0L)
        )
        // The same bytes serve both the restaurant branch and the single-printer branch below.
        val bytes = EscPosReceiptBuilder.build(data)
        if (RestaurantSettings.isRestaurant(db)) {
            val customerPrinters = printerRepository.getCustomerPrinters(db)
            // In restaurant mode with no customer printers, control falls through to the single
            // stored printer.
            if (customerPrinters.isNotEmpty()) {
                val copies = copyCount(context)
                val errors = mutableListOf<String>()
                var anySuccess = false
                customerPrinters.forEach { printer ->
                    repeat(copies) {
                        val result = sendBytes(context, printer, bytes)
                        if (result.isSuccess) anySuccess = true
                        result.exceptionOrNull()?.let { errors.add(it.message ?: it.javaClass.simpleName) }
                    }
                }
                return when {
                    errors.isNotEmpty() -> Result.failure(IllegalStateException(errors.distinct().joinToString("; ")))
                    anySuccess -> Result.success(Unit)
                    else -> Result.failure(IllegalStateException("No printer configured"))
                }
            }
        }
        val store = PrinterConfigStore(context)
        if (!store.isConfigured()) return Result.failure(IllegalStateException("No printer configured"))
        // This is reached in non-restaurant mode, or in restaurant mode when no customer printers
        // exist.
        return sendCopies(context, store, bytes)
    }

    private fun copyCount(context: Context): Int = AppPreferencesStore(context).getPrintCopyCount()

    private suspend fun sendCopies(
        context: Context,
        store: PrinterConfigStore,
        bytes: ByteArray
    ): Result<Unit> {
        var result: Result<Unit> = Result.success(Unit)
        // A copy count of zero skips the loop and returns success without sending anything.
        repeat(copyCount(context)) {
            result = sendBytes(context, store, bytes)
            // The non-local return leaves sendCopies at once, so any remaining copies are not
            // attempted.
            if (result.isFailure) return result
        }
        return result
    }

    /**
     * Only the display settings from the receipt config are replaced, and all sale figures and
     * lines in the data are kept as they are.
     */
    fun applyReceiptConfig(context: Context, data: ReceiptData): ReceiptData {
        val cfg = ReceiptConfigStore(context)
        return data.copy(
            receiptLanguage = cfg.language,
            showLogo = cfg.isShowLogo,
            showEmployeeName = cfg.isShowEmployeeName,
            showAdvanceTotal = cfg.isShowAdvanceTotal,
            headerText = cfg.headerText,
            footerText = cfg.footerText,
            showQrReceipt = cfg.isShowQrReceipt
        )
    }

    suspend fun sendBytes(context: Context, store: PrinterConfigStore, bytes: ByteArray): Result<Unit> {
        // Any type other than "builtin" or "bluetooth" is treated as a network printer.
        return when (store.getType()) {
            "builtin" -> BuiltInPrinter.sendBytes(context, bytes)
            "bluetooth" -> {
                val address = store.getBluetoothAddress()
                    ?: return Result.failure(IllegalStateException("No printer configured"))
                BluetoothPrinter.sendBytes(context, address, bytes)
            }
            else -> {
                val ip = store.getIp() ?: return Result.failure(IllegalStateException("No printer configured"))
                // With no stored port, 9100 is used.
                val port = store.getPort() ?: 9100
                PrinterService.sendBytes(ip, port, bytes)
            }
        }
    }

    /**
     * This overload serves repository printers. The printer must pass isConfigured before its type
     * is even looked at.
     */
    suspend fun sendBytes(context: Context, printer: LocalPrinter, bytes: ByteArray): Result<Unit> {
        if (!printer.isConfigured) return Result.failure(IllegalStateException("No printer configured"))
        // The stored type is normalized first, so its spelling can differ from the literal branch
        // names.
        return when (PrinterConfigStore.normalizeType(printer.type)) {
            "builtin" -> BuiltInPrinter.sendBytes(context, bytes)
            "bluetooth" -> {
                val address = printer.btAddress
                    ?: return Result.failure(IllegalStateException("No printer configured"))
                BluetoothPrinter.sendBytes(context, address, bytes)
            }
            else -> {
                val ip = printer.ip ?: return Result.failure(IllegalStateException("No printer configured"))
                // The printer's own port is passed as it is, with no default filled in here.
                PrinterService.sendBytes(ip, printer.port, bytes)
            }
        }
    }
}
