/*
 * Holds an agent's referral profile as read from JSON by Gson, with each property bound to the key
 * named in its @SerializedName annotation. The status string becomes an AgentStatus constant and
 * the nested user object becomes a User. Payout details and location are optional, so their
 * defaults of null apply only when the class is built in Kotlin code. Beside the counters and
 * commission totals supplied in the data, the class derives an outstanding balance itself.
 */
package com.example.okoamkenya.model.referrals

import com.example.okoamkenya.model.auth.User
import com.google.gson.annotations.SerializedName

/**
 * commissionBalance is recomputed on each read as earned minus paid, so 1500.0 earned and 1000.0
 * paid gives 500.0; it never reads pendingCommission, so the two values can differ.
 */
data class AgentProfile(
    @SerializedName("id")
    val id: String,
    
    @SerializedName("userId")
    val userId: String,
    
    @SerializedName("referralCode")
    val referralCode: String,
    
    @SerializedName("status")
    val status: AgentStatus,
    
    @SerializedName("commissionRate")
    val commissionRate: Double,
    
    @SerializedName("minimumRepaymentPercentage")
    val minimumRepaymentPercentage: Double,
    
    @SerializedName("totalReferrals")
    val totalReferrals: Int,
    
    @SerializedName("activeReferrals")
    val activeReferrals: Int,
    
    @SerializedName("approvedLoans")
    val approvedLoans: Int,
    
    @SerializedName("totalCommissionEarned")
    val totalCommissionEarned: Double,
    
    @SerializedName("totalCommissionPaid")
    val totalCommissionPaid: Double,
    
    @SerializedName("pendingCommission")
    val pendingCommission: Double,
    
    @SerializedName("paymentMethod")
    val paymentMethod: String? = null,
    
    @SerializedName("mpesaNumber")
    val mpesaNumber: String? = null,
    
    @SerializedName("bankName")
    val bankName: String? = null,
    
    @SerializedName("accountNumber")
    val accountNumber: String? = null,
    
    @SerializedName("accountName")
    val accountName: String? = null,
    
    @SerializedName("businessName")
    val businessName: String? = null,
    
    @SerializedName("county")
    val county: String? = null,
    
    @SerializedName("town")
    val town: String? = null,
    
    @SerializedName("createdAt")
    val createdAt: String,
    
    @SerializedName("updatedAt")
    val updatedAt: String,
    
    @SerializedName("user")
    val user: User
) {
    // Computed properties
    val commissionBalance: Double
        get() = totalCommissionEarned - totalCommissionPaid
}
