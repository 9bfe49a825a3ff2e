/*
 * Referral states. The constants carry no labels or fields of their own.
 */
package com.example.okoamkenya.model.referrals

/**
 * Sent by name as the status filter, so the names must match the server's.
 */
enum class ReferralStatus {
    PENDING, ACTIVE, CONVERTED, INACTIVE
}
