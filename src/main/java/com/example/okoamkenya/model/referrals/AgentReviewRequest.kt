/*
 * Carries a review decision for an agent as a JSON request body; only decision is required, while
 * notes, risk score, risk category and recommendations may stay null.
 */
package com.example.okoamkenya.model.referrals

import com.google.gson.annotations.SerializedName

data class AgentReviewRequest(
    @SerializedName("decision")
    val decision: String,
    
    @SerializedName("reviewNotes")
    val reviewNotes: String? = null,
    
    @SerializedName("riskScore")
    val riskScore: Int? = null,
    
    @SerializedName("riskCategory")
    val riskCategory: String? = null,
    
    @SerializedName("recommendations")
    val recommendations: List<String>? = null
)
