/*
 * Commission states, which Gson matches against JSON strings by constant name.
 */
package com.example.okoamkenya.model.referrals

enum class CommissionStatus {
    PENDING, EARNED, PAID, CANCELLED, DISPUTED
}
