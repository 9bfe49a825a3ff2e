/*
 * Turns a loan application's backend state into what the dashboard shows and into where a tap
 * leads. toUserStatus maps each LoanApplicationStatus, and for APPROVED also the consent status,
 * to a label, description, next step, action type, progress percent and colour.
 * getNavigationDestination then picks a screen from that action type alone. For a pending consent,
 * toDate reads the expiry text by trying three ISO-like patterns in turn, and isExpired compares
 * it with the current time. Agent notes or a rejection reason, when present, replace the default
 * description.
 */
package com.example.okoamkenya.ui.dashboard

import com.example.okoamkenya.model.loans.applications.LoanApplicationStatus
import java.util.Date
import unnamed.ApprovalConsentStatus
import unnamed.LoanApplication

// ── HELPER FUNCTIONS ───────────────────────────────────────────────────────────
private fun toDate(dateString: String?): Date? {
    // A null input returns at once, and every parse failure below also ends as null rather than an
    // exception, so callers only handle null.
    if (dateString == null) return null
    return try {
        // Try parsing various date formats
        var date: Date? = null

        // Format 1: Standard ISO format with milliseconds
        try {
            // Patterns go from most to least specific; parse throws on a mismatch, and the empty
            // catch lets the next pattern try. A string with milliseconds fails pattern two,
            // because a dot stands where the literal Z is expected.
            val format = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
            // The quoted 'Z' is matched as plain text, not read as a zone, so the zone is set to
            // UTC here to read the timestamp as UTC.
            format.timeZone = java.util.TimeZone.getTimeZone("UTC")
            date = format.parse(dateString)
        } catch (e: Exception) {}

        // Format 2: ISO format without milliseconds
        if (date == null) {
            try {
                // Same UTC handling as pattern one, for timestamps whose seconds are followed
                // directly by Z.
                val format = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US)
                format.timeZone = java.util.TimeZone.getTimeZone("UTC")
                date = format.parse(dateString)
            } catch (e: Exception) {}
        }

        // Format 3: Simple format
        if (date == null) {
            try {
                // No zone is set for this pattern, so a timestamp without a trailing Z is read in
                // the device's default time zone.
                val format = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
                date = format.parse(dateString)
            } catch (e: Exception) {}
        }

        // Null when none of the three patterns matched.
        date
    } catch (e: Exception) {
        // A last guard around the whole parse; the inner catches already absorb the parse errors.
        null
    }
}

private fun isExpired(dateString: String?): Boolean {
    // A missing or unparseable expiry counts as not expired, so a pending approval then shows as a
    // live offer.
    val date = toDate(dateString) ?: return false
    // Compares against the device clock at call time; after is strict, so an expiry equal to now
    // is not yet expired.
    return Date().after(date)
}

// ── MAIN STATUS MAPPER ─────────────────────────────────────────────────────────
fun LoanApplication.toUserStatus(): ApplicationUserStatus = when (status) {

    // ── DRAFT ──────────────────────────────────────────────────────────────
    LoanApplicationStatus.DRAFT -> ApplicationUserStatus(
        label = "Draft",
        description = "Complete your application to submit",
        nextStep = "Complete Application",
        actionType = ApplicationActionType.VIEW_DETAILS,
        progressPercent = 10,
        color = StatusColor.NEUTRAL,
        isActionRequired = true
    )

    // ── SUBMITTED ──────────────────────────────────────────────────────────
    LoanApplicationStatus.SUBMITTED -> ApplicationUserStatus(
        label = "Application Received",
        description = "Your application has been submitted successfully",
        nextStep = if (agentId != null) "Awaiting agent review" else "Awaiting admin review",
        actionType = if (agentId != null) ApplicationActionType.WAIT_AGENT_REVIEW else ApplicationActionType.WAIT_ADMIN_REVIEW,
        progressPercent = 20,
        color = StatusColor.INFO,
        isActionRequired = false
    )

    // ── AGENT REVIEW ───────────────────────────────────────────────────────
    LoanApplicationStatus.AGENT_REVIEW -> ApplicationUserStatus(
        label = "Agent Review",
        description = "Your agent is reviewing your application",
        nextStep = "Awaiting agent decision",
        actionType = ApplicationActionType.WAIT_AGENT_REVIEW,
        progressPercent = 30,
        color = StatusColor.WARNING,
        isActionRequired = false
    )

    // Agent approval sets progress to 50, above DOCUMENTS_PENDING at 40 and below UNDER_REVIEW at
    // 60.
    LoanApplicationStatus.AGENT_APPROVED -> ApplicationUserStatus(
        label = "Agent Approved",
        description = "Your agent has approved. Now awaiting admin review",
        nextStep = "Awaiting admin review",
        actionType = ApplicationActionType.WAIT_ADMIN_REVIEW,
        progressPercent = 50,
        color = StatusColor.WARNING,
        isActionRequired = false
    )

    // The agent's notes, when non-null, become the description shown to the user; progress drops
    // to 0, as in the other end states.
    LoanApplicationStatus.AGENT_REJECTED -> ApplicationUserStatus(
        label = "Not Approved by Agent",
        description = agentReviewNotes ?: "Your agent could not approve this application",
        nextStep = null,
        actionType = ApplicationActionType.NONE,
        progressPercent = 0,
        color = StatusColor.ERROR,
        isActionRequired = false
    )

    // ── ADMIN REVIEW ───────────────────────────────────────────────────────
    LoanApplicationStatus.UNDER_REVIEW -> ApplicationUserStatus(
        label = "Under Review",
        description = "Our team is reviewing your application",
        nextStep = "Awaiting admin decision",
        actionType = ApplicationActionType.WAIT_ADMIN_REVIEW,
        progressPercent = 60,
        color = StatusColor.WARNING,
        isActionRequired = false
    )

    // Like DRAFT, this marks action required yet uses VIEW_DETAILS, so getNavigationDestination
    // opens the application details screen for the upload step.
    LoanApplicationStatus.DOCUMENTS_PENDING -> ApplicationUserStatus(
        label = "Documents Required",
        description = "Additional documents needed for verification",
        nextStep = "Upload Required Documents",
        actionType = ApplicationActionType.VIEW_DETAILS,
        progressPercent = 40,
        color = StatusColor.WARNING,
        isActionRequired = true
    )

    // Progress 70 sits between UNDER_REVIEW at 60 and a pending consent offer at 80.
    LoanApplicationStatus.DOCUMENTS_VERIFIED -> ApplicationUserStatus(
        label = "Documents Verified",
        description = "Documents verified, final review in progress",
        nextStep = "Awaiting final approval",
        actionType = ApplicationActionType.WAIT_ADMIN_REVIEW,
        progressPercent = 70,
        color = StatusColor.WARNING,
        isActionRequired = false
    )

    // ── APPROVED / CONSENT ─────────────────────────────────────────────────
    LoanApplicationStatus.APPROVED -> when (approvalConsentStatus) {
        ApprovalConsentStatus.PENDING -> {
            // Expiry is rechecked on every call, so a PENDING offer switches to the expired
            // wording once the device clock passes approvalConsentExpiresAt, even while the
            // consent status still reads PENDING.
            val expired = isExpired(approvalConsentExpiresAt)
            // An expired pending offer keeps GIVE_CONSENT, so a tap still routes to the consent
            // screen; only the label, text, next step, colour and isActionRequired change.
            ApplicationUserStatus(
                label = if (expired) "Approval Expired" else "Loan Approved!",
                description = if (expired) "Your approval expired. Contact support to reactivate" else "Congratulations! Review and accept your loan offer",
                nextStep = if (expired) null else "Review & Accept Offer",
                actionType = ApplicationActionType.GIVE_CONSENT,
                progressPercent = 80,
                color = if (expired) StatusColor.ERROR else StatusColor.SUCCESS,
                isActionRequired = !expired
            )
        }
        // Progress 90: consent is given and the funds are not yet sent.
        ApprovalConsentStatus.ACCEPTED -> ApplicationUserStatus(
            label = "Awaiting Disbursement",
            description = "You've accepted the offer. Funds will be disbursed soon",
            nextStep = "Awaiting disbursement approval",
            actionType = ApplicationActionType.WAIT_DISBURSEMENT,
            progressPercent = 90,
            color = StatusColor.SUCCESS,
            isActionRequired = false
        )
        // A declined offer is shown in the neutral colour, not the error colour.
        ApprovalConsentStatus.REJECTED -> ApplicationUserStatus(
            label = "Offer Declined",
            description = "You declined this loan offer",
            nextStep = null,
            actionType = ApplicationActionType.NONE,
            progressPercent = 0,
            color = StatusColor.NEUTRAL,
            isActionRequired = false
        )
        // Unlike an expired PENDING offer, this keeps a next step text, and it likewise uses
        // GIVE_CONSENT, so a tap opens the consent screen.
        ApprovalConsentStatus.EXPIRED -> ApplicationUserStatus(
            label = "Approval Expired",
            description = "The approval period has expired",
            nextStep = "Contact support to reactivate",
            actionType = ApplicationActionType.GIVE_CONSENT,
            progressPercent = 0,
            color = StatusColor.ERROR,
            isActionRequired = false
        )
        else -> ApplicationUserStatus(
            label = "Approved",
            description = "Your loan has been approved",
            nextStep = "Processing",
            actionType = ApplicationActionType.WAIT_DISBURSEMENT,
            progressPercent = 85,
            color = StatusColor.SUCCESS,
            isActionRequired = false
        )
    }

    // ── REJECTED ───────────────────────────────────────────────────────────
    LoanApplicationStatus.REJECTED -> ApplicationUserStatus(
        label = "Application Declined",
        description = rejectionReason ?: "Unfortunately, we couldn't approve this application",
        nextStep = null,
        actionType = ApplicationActionType.NONE,
        progressPercent = 0,
        color = StatusColor.ERROR,
        isActionRequired = false
    )

    // ── DISBURSED ──────────────────────────────────────────────────────────
    LoanApplicationStatus.DISBURSED -> ApplicationUserStatus(
        label = "Loan Active",
        description = "Funds disbursed successfully. Start making payments",
        nextStep = "View Loan Details",
        actionType = ApplicationActionType.TRACK_LOAN,
        progressPercent = 100,
        color = StatusColor.SUCCESS,
        isActionRequired = true
    )

    // ── CANCELLED / CLOSED ─────────────────────────────────────────────────
    LoanApplicationStatus.CANCELLED -> ApplicationUserStatus(
        label = "Cancelled",
        description = "This application was cancelled",
        nextStep = null,
        actionType = ApplicationActionType.NONE,
        progressPercent = 0,
        color = StatusColor.NEUTRAL,
        isActionRequired = false
    )

    // A repaid loan shows 100 percent with action NONE, so the "Apply for New Loan" text still
    // leads to the application details screen.
    LoanApplicationStatus.CLOSED -> ApplicationUserStatus(
        label = "Loan Completed",
        description = "You have successfully repaid this loan. You are eligible to apply again!",
        nextStep = "Apply for New Loan",
        actionType = ApplicationActionType.NONE,
        progressPercent = 100,
        color = StatusColor.SUCCESS,
        isActionRequired = false
    )
}

// ── ROUTING LOGIC ──────────────────────────────────────────────────────────────
fun getNavigationDestination(application: LoanApplication): NavigationDestination {
    // The destination depends only on the derived action type, so changing an action type in
    // toUserStatus also changes routing.
    val userStatus = application.toUserStatus()

    return when (userStatus.actionType) {
        // The consent screen gets both the application id and its approval consent token.
        ApplicationActionType.GIVE_CONSENT -> NavigationDestination.ConsentScreen(
            applicationId = application.id,
            consentToken = application.approvalConsentToken ?: ""
        )
        // Only DISBURSED yields TRACK_LOAN, so only active loans open the loan details screen.
        ApplicationActionType.TRACK_LOAN -> NavigationDestination.LoanDetailsScreen(application.id)
        // All other action types, the waits and NONE included, go to the application details
        // screen; listing them with no else keeps the when exhaustive, so a new action type will
        // not compile until it is routed.
        ApplicationActionType.VIEW_DETAILS,
        ApplicationActionType.WAIT_AGENT_REVIEW,
        ApplicationActionType.WAIT_ADMIN_REVIEW,
        ApplicationActionType.WAIT_DISBURSEMENT,
        ApplicationActionType.NONE -> NavigationDestination.ApplicationDetailsScreen(application.id)
    }
}
