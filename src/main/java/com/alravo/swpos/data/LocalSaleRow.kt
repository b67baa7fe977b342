/*
 * Holds one locally queued sale or return as a flat row. Amounts are whole cents, and cart items
 * and payments are kept as JSON strings. It also carries a sync status and error text, plus
 * optional payment, receipt, table and pager snapshots. The total is derived, not stored.
 */
package com.alravo.swpos.data

/**
 * Fields from benefitPayReference onward default to null or false, so a caller can build a plain,
 * non-return, non-dine-in sale without naming them; taxCents defaults to zero.
 */
data class LocalSaleRow(
    val id: Long,
    val serverSaleId: Int?,
    val locationId: Int,
    val registerId: Int,
    val employeeId: Int,
    val customerId: Int?,
    val subtotalCents: Long,
    val taxCents: Long = 0L,
    val cartItemsJson: String,
    val paymentsJson: String,
    /** Sync state of the locally queued sale. */
    val syncStatus: String,
    val syncError: String?,
    val createdAt: String,
    /** BenefitPay reference for this sale. */
    val benefitPayReference: String? = null,
    /** BenefitPay charge status. Null = non-BP sale. */
    val benefitPayStatus: String? = null,
    /** URL of the saved receipt. */
    val receiptUrl: String? = null,
    /** Reason given when this row represents a return. */
    val returnReason: String? = null,
    /** True when this row represents a return. */
    val isReturn: Boolean = false,
    /**
     * Rule id of the fixed-sales page this row was sold from.
     * Null for ordinary search / barcode sales.
     */
    val fixedRuleId: Int? = null,
    /** Snapshot of the table label at checkout. Null for non-dine-in sales. */
    val tableName: String? = null,
    /** Snapshot of the table id (UUID) at checkout. */
    val tableUuid: String? = null,
    /** Pager number assigned to this sale. */
    val pagerNumber: String? = null,
    /** Pager token for this sale. */
    val pagerToken: String? = null,
) {
    /**
     * Computed on each read from the two constructor fields, so it always matches them; for
     * example, a subtotal of 1000 and tax of 50 give 1050. Because it is declared in the body, it
     * is left out of equals, hashCode, copy and toString.
     */
    val totalCents: Long
        get() = subtotalCents + taxCents
}
