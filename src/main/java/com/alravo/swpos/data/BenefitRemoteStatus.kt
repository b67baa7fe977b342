/*
 * Defines three states for a remote benefit: pending, paid or failed.
 */
package com.alravo.swpos.data

enum class BenefitRemoteStatus {
    PENDING,
    PAID,
    FAILED,
}
