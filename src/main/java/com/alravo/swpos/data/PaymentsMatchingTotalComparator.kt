package com.alravo.swpos.data

import com.alravo.swpos.network.SalePaymentDto

/**
 * Orders non-credit-note payments before credit-note payments for paymentsMatchingTotal.
 */
internal val paymentsMatchingTotalComparator =
    Comparator<SalePaymentDto> { a, b ->
        compareValues(
            if (PaymentTypeOptions.isCreditNote(a.payment_type)) 1 else 0,
            if (PaymentTypeOptions.isCreditNote(b.payment_type)) 1 else 0,
        )
    }
