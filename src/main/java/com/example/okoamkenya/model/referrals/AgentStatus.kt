/*
 * Lists the four states AgentProfile.status can take; Gson matches each constant by its exact name
 * in the JSON.
 */
package com.example.okoamkenya.model.referrals

enum class AgentStatus {
    ACTIVE,
    INACTIVE,
    SUSPENDED,
    PENDING_VERIFICATION
}
