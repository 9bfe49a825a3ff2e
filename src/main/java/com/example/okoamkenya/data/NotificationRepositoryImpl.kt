/*
 * Builds the in-app notification list by polling the loan repository and turning what it returns
 * into AppNotification items. The customer's pending consents and own applications always feed it,
 * and role-gated counts for admins and agents are added on top. Read state is kept as one
 * JSON-encoded set of notification ids in SharedPreferences. Every id is derived from stable data,
 * so a rebuilt list can be matched against ids marked read earlier. getUnreadCount and
 * markAllAsRead both rebuild the full list through getNotifications rather than caching it.
 */
package com.example.okoamkenya.data

import android.content.Context
import com.example.okoamkenya.model.loans.applications.ApprovalNotification
import com.example.okoamkenya.model.loans.applications.LoanApplicationStatus
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Notification Repository Implementation
 *
 * Aggregates notifications from multiple sources:
 * 1. Pending consent notifications (customers)
 * 2. Loan application status changes (customers)
 * 3. Admin review items
 * 4. Agent review items
 *
 * Persists read state to SharedPreferences.
 */
class NotificationRepositoryImpl(
    private val loanRepository: AdminLoanRepository, // Used for both customer and admin/agent data
    private val tokenManager: TokenManager,
    private val context: Context
) : NotificationRepository {

    /**
     * The preferences file is opened only on first access, so constructing the repository does no
     * disk work; every read and write below goes through this one instance.
     */
    private val prefs by lazy {
        context.getSharedPreferences("notifications_prefs", Context.MODE_PRIVATE)
    }
    private val gson = Gson()
    /**
     * Read ids are stored as a single JSON array string under this key rather than as a
     * SharedPreferences string set, so getReadIds and saveReadIds must agree on the Gson encoding.
     */
    private val READ_IDS_KEY = "read_notification_ids"

    /**
     * Read ids are loaded once before any source is queried, and each isRead flag is a plain
     * lookup against that snapshot. A source whose Result is a failure is skipped without
     * affecting the others. Only an exception thrown inside this block turns the whole call into
     * Result.failure.
     */
    override suspend fun getNotifications(): Result<List<AppNotification>> = withContext(Dispatchers.IO) {
        try {
            val notifications = mutableListOf<AppNotification>()
            val readIds = getReadIds()

            // 1. Pending consent notifications (customer)
            val consentResult = loanRepository.getPendingConsents()
            // A failed consent fetch just leaves these notifications out; the caller still gets a
            // successful list built from the remaining sources.
            if (consentResult.isSuccess) {
                consentResult.getOrNull()?.forEach { consent ->
                    val id = "consent_${consent.applicationId}"
                    // Chooses between two variants of the same notification. For example, an
                    // expiry three hours away gives a diff of 10,800,000 ms, which falls inside
                    // the 24-hour window and selects the expiring type and title.
                    val isExpiringSoon = isWithin24Hours(consent.expiresAt)
                    notifications.add(
                        AppNotification(
                            id = id,
                            type = if (isExpiringSoon) AppNotificationType.CONSENT_EXPIRING
                                   else AppNotificationType.CONSENT_REQUIRED,
                            priority = NotificationPriority.HIGH,
                            title = if (isExpiringSoon) "⚠️ Consent Expiring Soon!"
                                    else "Action Required: Loan Consent",
                            message = buildConsentMessage(consent, isExpiringSoon),
                            applicationId = consent.applicationId,
                            consentToken = consent.consentToken,
                            isRead = readIds.contains(id),
                            actionLabel = "Review Now"
                        )
                    )
                }
            }

            // 2. Loan application status notifications (customer - from existing applications)
            val appsResult = loanRepository.getMyApplications()
            if (appsResult.isSuccess) {
                appsResult.getOrNull()?.forEach { app ->
                    val notifData = when (app.status) {
                        LoanApplicationStatus.APPROVED -> NotificationData(
                            type = AppNotificationType.LOAN_APPROVED,
                            priority = NotificationPriority.HIGH,
                            title = "🎉 Loan Approved!",
                            message = "Your application #${app.applicationNumber} has been approved for " +
                                    formatCurrency(app.approvedAmount ?: app.requestedAmount) + ".",
                            actionLabel = "View Details"
                        )
                        LoanApplicationStatus.REJECTED -> NotificationData(
                            type = AppNotificationType.LOAN_REJECTED,
                            priority = NotificationPriority.HIGH,
                            title = "Loan Application Update",
                            message = "Your application #${app.applicationNumber} was not approved this time. " +
                                    (app.rejectionReason?.let { "Reason: $it" } ?: ""),
                            actionLabel = "View Details"
                        )
                        LoanApplicationStatus.DISBURSED -> NotificationData(
                            type = AppNotificationType.LOAN_DISBURSED,
                            priority = NotificationPriority.HIGH,
                            title = "💰 Loan Disbursed!",
                            message = "Your loan of ${formatCurrency(app.approvedAmount ?: app.requestedAmount)} " +
                                    "has been sent to your account.",
                            actionLabel = "View Loan"
                        )
                        LoanApplicationStatus.DOCUMENTS_PENDING -> NotificationData(
                            type = AppNotificationType.DOCUMENTS_PENDING,
                            priority = NotificationPriority.MEDIUM,
                            title = "Documents Required",
                            message = "Application #${app.applicationNumber} needs additional documents to proceed.",
                            actionLabel = "Upload Now"
                        )
                        LoanApplicationStatus.AGENT_REVIEW -> NotificationData(
                            type = AppNotificationType.AGENT_REVIEW,
                            priority = NotificationPriority.LOW,
                            title = "Under Review",
                            message = "Application #${app.applicationNumber} is being reviewed by our agent team.",
                            actionLabel = null
                        )
                        LoanApplicationStatus.SUBMITTED -> NotificationData(
                            type = AppNotificationType.APPLICATION_SUBMITTED,
                            priority = NotificationPriority.LOW,
                            title = "Application Received",
                            message = "Application #${app.applicationNumber} has been submitted and is being processed.",
                            actionLabel = null
                        )
                        else -> null
                    }

                    notifData?.let { data ->
                        val id = "app_${app.id}_${app.status.name}"
                        notifications.add(
                            AppNotification(
                                id = id,
                                type = data.type,
                                priority = data.priority,
                                title = data.title,
                                message = data.message,
                                applicationId = app.id,
                                timestamp = parseTimestamp(app.updatedAt ?: app.createdAt),
                                isRead = readIds.contains(id),
                                actionLabel = data.actionLabel
                            )
                        )
                    }
                }
            }

            // 3. Admin review items (if user is admin)
            val user = tokenManager.getUser()
            // The == true comparison also covers a null user, so a signed-out state skips all
            // admin queries instead of throwing.
            if (user?.isAdmin == true) {
                // Submitted - needs review
                val submittedResult = loanRepository.getAllApplications(LoanApplicationStatus.SUBMITTED)
                if (submittedResult.isSuccess) {
                    // getOrThrow cannot throw here because isSuccess was checked just above. The
                    // same pattern repeats for each admin and agent query below.
                    val submitted = submittedResult.getOrThrow()
                    if (submitted.isNotEmpty()) {
                        // Each admin bucket uses one fixed id. Once it is marked read it stays
                        // read even if the count changes, for example from 3 to 5 submitted
                        // applications.
                        val id = "admin_review_submitted"
                        notifications.add(AppNotification(
                            id = id,
                            type = AppNotificationType.ADMIN_REVIEW_REQUIRED,
                            priority = NotificationPriority.HIGH,
                            title = "📋 ${submitted.size} Application${if (submitted.size > 1) "s" else ""} Awaiting Review",
                            message = "You have ${submitted.size} submitted application${if (submitted.size > 1) "s" else ""} waiting for your review.",
                            isRead = readIds.contains(id),
                            actionLabel = "Review Now"
                        ))
                    }
                }

                // Ready for approval (docs verified)
                val docsResult = loanRepository.getAllApplications(LoanApplicationStatus.DOCUMENTS_VERIFIED)
                if (docsResult.isSuccess) {
                    val docs = docsResult.getOrThrow()
                    if (docs.isNotEmpty()) {
                        val id = "admin_review_docs_verified"
                        notifications.add(AppNotification(
                            id = id,
                            type = AppNotificationType.ADMIN_DOCS_READY,
                            priority = NotificationPriority.HIGH,
                            title = "✅ ${docs.size} Application${if (docs.size > 1) "s" else ""} Ready for Approval",
                            message = "${docs.size} application${if (docs.size > 1) "s have" else " has"} verified documents and can be approved or rejected.",
                            isRead = readIds.contains(id),
                            actionLabel = "Approve Now"
                        ))
                    }
                }

                // Awaiting disbursement
                val approvedResult = loanRepository.getAllApplications(LoanApplicationStatus.APPROVED)
                if (approvedResult.isSuccess) {
                    val approved = approvedResult.getOrThrow()
                    if (approved.isNotEmpty()) {
                        val id = "admin_disbursement_pending"
                        notifications.add(AppNotification(
                            id = id,
                            type = AppNotificationType.ADMIN_DISBURSEMENT_PENDING,
                            priority = NotificationPriority.MEDIUM,
                            title = "💸 ${approved.size} Loan${if (approved.size > 1) "s" else ""} Awaiting Disbursement",
                            message = "${approved.size} approved loan${if (approved.size > 1) "s are" else " is"} waiting to be disbursed to borrowers.",
                            isRead = readIds.contains(id),
                            actionLabel = "Disburse"
                        ))
                    }
                }

                // Under review
                val reviewResult = loanRepository.getAllApplications(LoanApplicationStatus.UNDER_REVIEW)
                if (reviewResult.isSuccess) {
                    val inReview = reviewResult.getOrThrow()
                    if (inReview.isNotEmpty()) {
                        val id = "admin_under_review"
                        // This reuses the ADMIN_REVIEW_REQUIRED type from the submitted bucket but
                        // has a different id and LOW priority, so the two are read and sorted
                        // independently.
                        notifications.add(AppNotification(
                            id = id,
                            type = AppNotificationType.ADMIN_REVIEW_REQUIRED,
                            priority = NotificationPriority.LOW,
                            title = "🔍 ${inReview.size} Application${if (inReview.size > 1) "s" else ""} Under Review",
                            message = "${inReview.size} application${if (inReview.size > 1) "s are" else " is"} currently being reviewed.",
                            isRead = readIds.contains(id),
                            actionLabel = null
                        ))
                    }
                }
            }

            // 4. Agent review items (if user is agent)
            if (user?.isAgent == true) {
                val agentReviewRequired = loanRepository.getAllApplications(LoanApplicationStatus.AGENT_REVIEW)
                if (agentReviewRequired.isSuccess) {
                    // Only applications whose agentId equals this user's id count as assigned.
                    // Those held by other agents fall into neither this bucket nor the unassigned
                    // one.
                    val assigned = agentReviewRequired.getOrThrow().filter { it.agentId == user.id }
                    if (assigned.isNotEmpty()) {
                        val id = "agent_review_required"
                        notifications.add(AppNotification(
                            id = id,
                            type = AppNotificationType.AGENT_REVIEW_REQUIRED,
                            priority = NotificationPriority.HIGH,
                            title = "📝 ${assigned.size} Application${if (assigned.size > 1) "s" else ""} Need Your Review",
                            message = "${assigned.size} application${if (assigned.size > 1) "s are" else " is"} assigned to you and waiting for your assessment.",
                            isRead = readIds.contains(id),
                            actionLabel = "Review Now"
                        ))
                    }

                    // This filters the same successful result a second time. Applications with no
                    // agent form the shared queue that any agent may pick up.
                    val unassigned = agentReviewRequired.getOrThrow().filter { it.agentId == null }
                    if (unassigned.isNotEmpty()) {
                        val id = "agent_review_unassigned"
                        notifications.add(AppNotification(
                            id = id,
                            type = AppNotificationType.AGENT_REVIEW_REQUIRED,
                            priority = NotificationPriority.MEDIUM,
                            title = "📬 ${unassigned.size} Unassigned Application${if (unassigned.size > 1) "s" else ""} in Queue",
                            message = "${unassigned.size} application${if (unassigned.size > 1) "s are" else " is"} in the agent queue waiting to be picked up.",
                            isRead = readIds.contains(id),
                            actionLabel = "View Queue"
                        ))
                    }
                }
            }

            // Sort: unread first, then by priority, then by timestamp
            val sorted = notifications.sortedWith(
                compareBy<AppNotification> { it.isRead }
                    .thenBy { it.priority.ordinal }
                    .thenByDescending { it.timestamp }
            )

            // The comparator orders false before true, so unread items lead. Priority then follows
            // NotificationPriority declaration order, lowest ordinal first, and ties are broken by
            // newest timestamp first.
            Result.success(sorted)
        } catch (e: Exception) {
            // Any exception raised while building the list ends up here, so callers see a failure
            // only for thrown errors and never for a source that merely returned a failed Result.
            Result.failure(e)
        }
    }

    /**
     * Rebuilds the entire list, including every network-backed source, just to count it. A failed
     * build reports 0 rather than an error.
     */
    override suspend fun getUnreadCount(): Int {
        return getNotifications().getOrNull()?.count { !it.isRead } ?: 0
    }

    /**
     * The id is not checked against the current list, and adding one already present leaves the
     * set unchanged. The whole set is rewritten on each call.
     */
    override suspend fun markAsRead(notificationId: String) {
        withContext(Dispatchers.IO) {
            val readIds = getReadIds().toMutableSet()
            readIds.add(notificationId)
            saveReadIds(readIds)
        }
    }

    /**
     * Collects ids from a fresh build and unions them into the stored set. If the build fails,
     * nothing new is marked, and the existing set is saved back unchanged. Ids are only ever added
     * here and never pruned.
     */
    override suspend fun markAllAsRead() {
        withContext(Dispatchers.IO) {
            val allIds = getNotifications().getOrNull()?.map { it.id }?.toSet() ?: emptySet()
            val readIds = getReadIds().toMutableSet()
            readIds.addAll(allIds)
            saveReadIds(readIds)
        }
    }

    // ==================== Helpers ====================

    private fun getReadIds(): Set<String> {
        // A missing key means nothing has been read yet, which is the state on first launch.
        val json = prefs.getString(READ_IDS_KEY, null) ?: return emptySet()
        return try {
            // A TypeToken is needed because Set<String> loses its element type at runtime; without
            // it Gson could not be told which collection and element type to build.
            val type = object : TypeToken<Set<String>>() {}.type
            gson.fromJson(json, type)
        } catch (e: Exception) {
            // Unparseable stored JSON is treated as nothing read, and the next saveReadIds call
            // overwrites it with a valid set.
            emptySet()
        }
    }

    private fun saveReadIds(ids: Set<String>) {
        // apply commits to the in-memory map at once and writes to disk in the background, so a
        // getReadIds call that follows in the same process already sees the new ids.
        prefs.edit().putString(READ_IDS_KEY, gson.toJson(ids)).apply()
    }

    private fun buildConsentMessage(consent: ApprovalNotification, isExpiringSoon: Boolean): String {
        // "%,.0f" rounds to whole shillings and groups digits by the default locale. For example,
        // 15000.0 becomes "KES 15,000" under an English locale.
        val amount = "KES ${"%,.0f".format(consent.approvedAmount)}"
        return if (isExpiringSoon) {
            "Your loan approval of $amount is expiring soon (${consent.hoursRemaining ?: "?"}h left). Please respond before it expires!"
        } else {
            "Your loan of $amount has been approved. Review the terms and accept or decline the offer."
        }
    }

    /**
     * The window is inclusive from 0 to 86,400,000 ms, which is 24 hours. An expiry already in the
     * past gives a negative diff and returns false, so an expired consent is shown as
     * CONSENT_REQUIRED. A timestamp without the milliseconds part fails to parse and also returns
     * false.
     */
    private fun isWithin24Hours(dateStr: String?): Boolean {
        if (dateStr.isNullOrBlank()) return false
        return try {
            val format = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
            // The literal Z means UTC, so the zone is pinned instead of the device default.
            format.timeZone = java.util.TimeZone.getTimeZone("UTC")
            // parse may return null, which is treated the same as a string outside the window.
            val expiresAt = format.parse(dateStr) ?: return false
            val now = System.currentTimeMillis()
            val diff = expiresAt.time - now
            diff in 0..86_400_000L
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Every failure path returns the current time, so an application with a missing or malformed
     * date sorts as the newest within its read and priority group.
     */
    private fun parseTimestamp(dateStr: String?): Long {
        if (dateStr == null) return System.currentTimeMillis()
        return try {
            val format = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
            format.timeZone = java.util.TimeZone.getTimeZone("UTC")
            format.parse(dateStr)?.time ?: System.currentTimeMillis()
        } catch (e: Exception) {
            System.currentTimeMillis()
        }
    }

    /**
     * Uses the same rounding and grouping as buildConsentMessage, so consent amounts and
     * application amounts render identically.
     */
    private fun formatCurrency(amount: Double): String = "KES ${"%,.0f".format(amount)}"
}
