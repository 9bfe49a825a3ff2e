package com.example.okoamkenya.ui.dashboard

/**
 * Recommended user action based on current status
 */
enum class ApplicationActionType {
    /**
     * Declaration order fixes each ordinal, so reordering changes any ordinal-based comparison or
     * stored value.
     */
    VIEW_DETAILS,
    GIVE_CONSENT,
    WAIT_AGENT_REVIEW,
    WAIT_ADMIN_REVIEW,
    WAIT_DISBURSEMENT,
    TRACK_LOAN,
    NONE
}
