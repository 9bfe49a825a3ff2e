/*
 * Pairs one referral with the loan applications grouped under it.
 */
package com.example.okoamkenya.ui.agent.reviews

import com.example.okoamkenya.model.referrals.Referral
import unnamed.LoanApplication

data class ReferralWithApplications(
    val referral: Referral,
    val applications: List<LoanApplication>
)
