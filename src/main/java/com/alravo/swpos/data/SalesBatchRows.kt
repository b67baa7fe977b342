/*
 * Turns one sale into flat batch rows by pairing the i-th line with the i-th payment, and repeats
 * the sale's header fields on every row. Three lines and one payment give three rows, and only the
 * first of them carries the payment. The sale's tax is split over the lines in whole cents, in
 * proportion to each line's unit price times quantity. The other functions format single cells:
 * dates, ids, comments, item references, net unit prices and decimals.
 */
package com.alravo.swpos.data

import com.alravo.swpos.util.Money
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Expands a sale into batch rows: one row per line or payment, with the sale's tax spread over the lines.
 */
internal object SalesBatchRows {

    /**
     * Takes the date and the time to the second, joined by either 'T' or a space; fractions or a
     * zone after the seconds are left out.
     */
    private val SALE_STAMP = Regex("""(\d{4}-\d{2}-\d{2})[T ](\d{2}:\d{2}:\d{2})""")

    fun expand(sale: SalesBatchSale): List<SalesBatchRow> {
        val nets = sale.lines.map { lineNetCents(it) }
        val taxes = allocateTax(nets, sale.taxCents)
        // A sale with no lines and no payments still gets one row, so the sale is never dropped
        // from the batch.
        val maxRows = maxOf(sale.lines.size, sale.payments.size, 1)
        val rows = ArrayList<SalesBatchRow>(maxRows)
        for (i in 0 until maxRows) {
            val line = sale.lines.getOrNull(i)
            val payment = sale.payments.getOrNull(i)
            rows.add(
                SalesBatchRow(
                    saleId = sale.saleId,
                    saleDate = sale.saleDate,
                    person = sale.person,
                    employeeId = sale.employeeId,
                    soldByEmployeeId = sale.employeeId,
                    branchId = sale.branchId,
                    comment = sale.comment,
                    suspended = sale.suspended,
                    item = line?.item ?: "",
                    quantity = line?.quantity,
                    cost = line?.let { 0.0 },
                    sellingPrice = line?.unitPrice,
                    tax = taxAmount(sale, taxes, i, line),
                    paidAmount = payment?.amount,
                    paymentDate = if (payment != null) sale.saleDate else "",
                    paymentType = payment?.type ?: "",
                    paymentEmployeeId = if (payment != null) sale.employeeId else ""
                )
            )
        }
        return rows
    }

    fun formatSaleDate(raw: String): String {
        // Text without a recognisable stamp is passed through, only trimmed.
        val match = SALE_STAMP.find(raw) ?: return raw.trim()
        val date = match.groupValues[1]
        val time = match.groupValues[2]
        return "$date $time"
    }

    /**
     * Zero or negative ids become an empty cell, not "0".
     */
    fun idText(id: Int): String = if (id > 0) id.toString() else ""

    /**
     * Blank or null parts are dropped, so two blanks give an empty string and one part gives no
     * separator.
     */
    fun saleComment(returnReason: String?, tableName: String?): String {
        val reason = returnReason.nonBlank()
        val table = tableName.nonBlank()
        return listOfNotNull(reason, table).joinToString(" | ")
    }

    fun itemCell(
        itemId: Int,
        variationId: Int?,
        explicitNumber: String?,
        itemNumbers: Map<Int, String>,
        productIds: Map<Int, String>,
        variationNumbers: Map<Int, String>
    ): String {
        // The precedence is: the variation's number (when the variation id is positive and the
        // number is non-blank), then a positive item id as text, then the explicit number, the
        // item number and the product id, and finally an empty string.
        if (variationId != null && variationId > 0) {
            variationNumbers[variationId].nonBlank()?.let { return it }
        }
        if (itemId > 0) return itemId.toString()
        explicitNumber.nonBlank()?.let { return it }
        itemNumbers[itemId].nonBlank()?.let { return it }
        productIds[itemId].nonBlank()?.let { return it }
        return ""
    }

    /**
     * With unit 10.00, quantity 3 and discount 5.00, the gross is 3000 cents and the net is 2500
     * cents, so the result is 25.00 / 3 before rounding. The discount is clamped to the range
     * 0..gross.
     */
    fun netUnitPrice(unitPrice: Double, quantity: Int, discountAmount: Double): Double {
        if (quantity <= 0) return Money.roundForApi(unitPrice)
        val gross = Money.toCents(unitPrice) * quantity
        if (gross <= 0L) return Money.roundForApi(unitPrice)
        val discount = Money.toCents(discountAmount).coerceIn(0L, gross)
        val net = gross - discount
        return Money.roundForApi(Money.centsToAmount(net) / quantity)
    }

    /**
     * NaN and infinities become "0". Values are rounded half-up to three places, then stripped and
     * printed without an exponent, so 2.50 gives "2.5" and 100.0 gives "100".
     */
    fun plainDecimal(value: Double): String {
        if (!value.isFinite()) return "0"
        return BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
    }

    private fun String?.nonBlank(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

    private fun taxAmount(
        sale: SalesBatchSale,
        taxes: List<Long>,
        index: Int,
        line: SalesBatchLine?
    ): Double? {
        if (line != null) {
            val cents = taxes.getOrNull(index) ?: 0L
            return Money.centsToAmount(cents)
        }
        // A sale with no lines puts its whole tax on the first row. Other rows without a line get
        // null.
        if (index == 0 && sale.lines.isEmpty() && sale.taxCents != 0L) {
            return Money.centsToAmount(sale.taxCents)
        }
        return null
    }

    private fun lineNetCents(line: SalesBatchLine): Long {
        val qty = line.quantity
        // Negative quantities give negative nets, and allocateTax treats those as weight zero.
        if (qty == 0.0) return 0L
        val unit = Money.toCents(line.unitPrice)
        return BigDecimal.valueOf(unit).multiply(BigDecimal.valueOf(qty))
            .setScale(0, RoundingMode.HALF_UP).toLong()
    }

    private fun allocateTax(nets: List<Long>, taxCents: Long): List<Long> {
        if (nets.isEmpty() || taxCents == 0L) return List(nets.size) { 0L }
        val weights = nets.map { it.coerceAtLeast(0L) }
        val sum = weights.sum()
        // When every weight is zero, the first line takes all the tax.
        if (sum == 0L) return List(nets.size) { if (it == 0) taxCents else 0L }
        // The division truncates. With weights 100, 100 and 100 and a tax of 10, each line gets 3,
        // and the remainder of 1 goes to index 0.
        val allocated = weights.map { w -> w * taxCents / sum }.toMutableList()
        val remainder = taxCents - allocated.sum()
        if (remainder != 0L) {
            // Rounding remainder goes to the first line with the largest weight.
            val idx = weights.indices.maxBy { i -> weights[i] }
            allocated[idx] = allocated[idx] + remainder
        }
        return allocated
    }
}
