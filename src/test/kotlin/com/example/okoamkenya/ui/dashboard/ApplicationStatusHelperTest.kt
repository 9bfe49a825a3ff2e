/*
 * Checks without any UI or backend how toUserStatus and getNavigationDestination turn an
 * application's status into a card label, an action and a destination. It also checks how
 * buildDashboardAppList picks and orders the cards. Every application comes from one builder that
 * varies only the fields these rules read.
 */
package com.example.okoamkenya.ui.dashboard

import com.example.okoamkenya.model.loans.applications.LoanApplicationStatus
import com.example.okoamkenya.model.loans.applications.LoanApplicationStatus.*
import com.example.okoamkenya.ui.dashboard.ApplicationActionType.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import unnamed.ApprovalConsentStatus
import unnamed.LoanApplication

/** The dashboard cards' rules: what each status tells the borrower, where its card leads, and which cards are shown. */
class ApplicationStatusHelperTest {
    /**
     * The defaults give a pending consent, no expiry, no agent and the consent token "tok", which
     * the consent destinations must carry through.
     */
    private fun app(
        status: LoanApplicationStatus, id: String = "a1", createdAt: String = "2026-01-01T00:00:00.000Z",
        consent: ApprovalConsentStatus = ApprovalConsentStatus.PENDING, expiresAt: String? = null, agentId: String? = null
    ) = LoanApplication(
        id = id, applicationNumber = "APP-$id", userId = "u1", loanProductId = 1, loanProduct = null,
        requestedAmount = 10000.0, durationMonths = 3, status = status, purpose = "Stock", createdAt = createdAt,
        approvalConsentStatus = consent, approvalConsentExpiresAt = expiresAt, approvalConsentToken = "tok", agentId = agentId
    )

    @Test
    fun eachStatusGetsItsLabelActionAndDestination() {
        val details = NavigationDestination.ApplicationDetailsScreen("a1")
        // SUBMITTED waits for admin review unless agentId is set, and then it waits for the agent.
        // An APPROVED card depends on the consent status: only pending and EXPIRED consents lead
        // to the consent screen with the token.
        val expected = mapOf(
            app(DRAFT) to Triple("Draft", VIEW_DETAILS, details),
            app(SUBMITTED) to Triple("Application Received", WAIT_ADMIN_REVIEW, details),
            app(SUBMITTED, agentId = "ag") to Triple("Application Received", WAIT_AGENT_REVIEW, details),
            app(AGENT_REVIEW) to Triple("Agent Review", WAIT_AGENT_REVIEW, details),
            app(AGENT_APPROVED) to Triple("Agent Approved", WAIT_ADMIN_REVIEW, details),
            app(AGENT_REJECTED) to Triple("Not Approved by Agent", NONE, details),
            app(UNDER_REVIEW) to Triple("Under Review", WAIT_ADMIN_REVIEW, details),
            app(DOCUMENTS_PENDING) to Triple("Documents Required", VIEW_DETAILS, details),
            app(DOCUMENTS_VERIFIED) to Triple("Documents Verified", WAIT_ADMIN_REVIEW, details),
            app(APPROVED, expiresAt = "2999-01-01T00:00:00.000Z") to
                    Triple("Loan Approved!", GIVE_CONSENT, NavigationDestination.ConsentScreen("a1", "tok")),
            app(APPROVED, consent = ApprovalConsentStatus.ACCEPTED) to Triple("Awaiting Disbursement", WAIT_DISBURSEMENT, details),
            app(APPROVED, consent = ApprovalConsentStatus.REJECTED) to Triple("Offer Declined", NONE, details),
            app(APPROVED, consent = ApprovalConsentStatus.EXPIRED) to
                    Triple("Approval Expired", GIVE_CONSENT, NavigationDestination.ConsentScreen("a1", "tok")),
            app(REJECTED) to Triple("Application Declined", NONE, details),
            app(DISBURSED) to Triple("Loan Active", TRACK_LOAN, NavigationDestination.LoanDetailsScreen("a1")),
            app(CANCELLED) to Triple("Cancelled", NONE, details),
            app(CLOSED) to Triple("Loan Completed", NONE, details)
        )
        expected.forEach { (application, want) ->
            val status = application.toUserStatus()
            // The status name is the failure message, so a failing case names itself, although the
            // three APPROVED cases share that name.
            assertEquals(application.status.name, want, Triple(status.label, status.actionType, getNavigationDestination(application)))
        }
    }

    @Test
    fun pendingOfferPastItsExpiryAsksForNothing() {
        // A pending consent whose expiry has passed is labelled expired yet asks for nothing. An
        // EXPIRED consent status, by contrast, still offers GIVE_CONSENT.
        val status = app(APPROVED, expiresAt = "2020-01-01T00:00:00.000Z").toUserStatus()
        assertEquals("Approval Expired", status.label)
        assertNull(status.nextStep)
        assertFalse(status.isActionRequired)
    }

    @Test
    fun dashboardShowsAtMostThreeOpenApplicationsThenHistoryNewestFirst() {
        // Four open applications dated January 1 to 4, and three rejected ones dated February 1 to
        // 3.
        val open = (1..4).map { app(SUBMITTED, id = "o$it", createdAt = "2026-01-0${it}T00:00:00.000Z") }
        val closed = (1..3).map { app(REJECTED, id = "c$it", createdAt = "2026-02-0${it}T00:00:00.000Z") }
        val list = buildDashboardAppList(open + closed)
        // The three newest open applications come first, newest first, then the two newest
        // rejected ones. o1 and c1 are left out, which gives hiddenCount 2.
        assertEquals(listOf("o4", "o3", "o2", "c3", "c2"), list.items.map { it.id })
        assertEquals(2, list.hiddenCount)
    }
}
