// Replacement of the app's backend, for local runs and tests: loan products, applications, review, consent and disbursement.
package backend

import java.time.Duration
import kotlin.math.max

val OPEN = setOf("SUBMITTED", "UNDER_REVIEW", "DOCUMENTS_PENDING", "DOCUMENTS_VERIFIED", "AGENT_REVIEW", "AGENT_APPROVED")
val EDITABLE = setOf("DRAFT", "SUBMITTED", "UNDER_REVIEW", "DOCUMENTS_PENDING", "AGENT_REVIEW")
val REAPPLY = setOf("REJECTED", "AGENT_REJECTED", "CANCELLED")
val ADMIN_REVIEWABLE = setOf("SUBMITTED", "UNDER_REVIEW", "DOCUMENTS_PENDING", "DOCUMENTS_VERIFIED", "AGENT_APPROVED")
val EMPLOYMENT = setOf("EMPLOYED", "SELF_EMPLOYED", "UNEMPLOYED", "RETIRED")
private val PRODUCT_KEYS = listOf("name", "description", "shortDescription", "minAmount", "maxAmount", "interestRate",
    "interestRatePeriod", "repaymentFrequency", "interestRateType", "processingFeeFlat", "processingFeePercentage",
    "interestFeeFlat", "minDurationMonths", "maxDurationMonths", "requirements", "features", "benefits",
    "requiresCollateral", "requiresGuarantor", "allowEarlyPayment", "iconName")

fun periodText(p: String) = p.removePrefix("PER_").lowercase().let { "per $it" }
fun displayDuration(days: Int) = if (days % 30 == 0) (days / 30).let { "$it month${if (it == 1) "" else "s"}" }
    else if (days % 7 == 0) (days / 7).let { "$it week${if (it == 1) "" else "s"}" } else "$days day${if (days == 1) "" else "s"}"
fun decisionOf(d: String?): String = when (d?.trim()?.uppercase()) {
    "APPROVED", "APPROVE", "ACCEPT", "ACCEPTED" -> "APPROVED"
    "REJECTED", "REJECT", "DECLINE", "DECLINED" -> "REJECTED"
    else -> throw HttpError(400, "Decision must be APPROVED or REJECTED")
}

fun Api.canSee(u: User, a: Application) = u.role == "ADMIN" || a.userId == u.id || a.agentId == u.id
fun Api.visibleApp(q: Req, id: String): Pair<User, Application> {
    val u = user(q); val a = s.app(id)
    if (!canSee(u, a)) throw HttpError(403, "You do not have access to this application")
    return u to a
}

/** Open = still in the pipeline, approved with an offer still alive, or disbursed with an active loan. */
fun Api.isOpen(a: Application) = a.status in OPEN ||
    (a.status == "APPROVED" && s.consentStatus(a) in setOf("PENDING", "ACCEPTED") && a.disbursementApprovalStatus != "REJECTED") ||
    (a.status == "DISBURSED" && a.loanId?.let { s.loans[it]?.status } != "PAID")

fun Api.hasRequiredDocs(a: Application): Pair<List<String>, List<String>> {
    val docs = s.userDocsOf(a.userId).map { it.type to it.verificationStatus } + a.documents.map { it.type to it.verificationStatus }
    val missing = REQUIRED_USER_DOCS.filter { t -> docs.none { it.first == t } }
    val failed = docs.filter { it.second == "FAILED" }.map { it.first }
    return missing to failed
}

fun Api.productSummary(p: Product) = linkedMapOf("id" to p.id, "name" to p.name, "interestRate" to p.interestRate,
    "interestRatePeriod" to p.interestRatePeriod, "interestRateDisplay" to "${p.interestRate}% ${periodText(p.interestRatePeriod)}",
    "repaymentFrequency" to p.repaymentFrequency,
    "processingFees" to "KES ${(p.processingFeeFlat ?: 0.0).toInt()}" + (p.processingFeePercentage?.let { " + ${it}%" } ?: ""),
    "interestFees" to "KES ${p.interestFeeFlat.toInt()} + ${p.interestRate}% ${periodText(p.interestRatePeriod)}")

fun validateProduct(p: Product) {
    val e = linkedMapOf<String, String>()
    if (p.name.isBlank()) e["name"] = "Name is required"
    if (p.minAmount <= 0) e["minAmount"] = "Minimum amount must be positive"
    if (p.maxAmount < p.minAmount) e["maxAmount"] = "Maximum amount must not be below the minimum"
    if (p.interestRate < 0) e["interestRate"] = "Interest rate must not be negative"
    if (p.interestRatePeriod !in setOf("PER_DAY", "PER_WEEK", "PER_MONTH", "PER_YEAR")) e["interestRatePeriod"] = "Invalid interest rate period"
    if (p.repaymentFrequency !in PERIOD_DAYS) e["repaymentFrequency"] = "Invalid repayment frequency"
    if (p.interestRateType !in setOf("FLAT", "REDUCING_BALANCE", "TIME_BASED_REDUCING")) e["interestRateType"] = "Invalid interest rate type"
    if (p.minDurationMonths < 1) e["minDurationMonths"] = "Minimum duration must be at least 1 month"
    if (p.maxDurationMonths < p.minDurationMonths) e["maxDurationMonths"] = "Maximum duration must not be below the minimum"
    if (listOfNotNull(p.processingFeeFlat, p.processingFeePercentage).any { it < 0 } || p.interestFeeFlat < 0) e["fees"] = "Fees must not be negative"
    if (e.isNotEmpty()) throw HttpError(422, e.values.first(), e)
}

fun Api.productRoutes() {
    fun pid(q: Req) = q.p("id").toIntOrNull() ?: throw HttpError(404, "Loan product not found")
    r.get("loan-products") { q ->
        val all = q.query["includeInactive"].toBoolean()
        val list = s.products.values.filter { all || it.status == "ACTIVE" }.sortedWith(compareBy({ it.displayOrder }, { it.id })).map { s.productJson(it) }
        ok("loanProducts" to list, "total" to list.size)
    }
    r.get("loan-products/{id}") { q -> ok("loanProduct" to s.productJson(s.product(pid(q)))) }
    r.get("loan-products/{id}/calculate") { q ->
        val p = s.product(pid(q))
        if (p.status != "ACTIVE") throw HttpError(400, "This loan product is not available")
        val amount = q.query["amount"]?.toDoubleOrNull() ?: throw HttpError(400, "Loan amount is required")
        val days = q.query["duration"]?.toDoubleOrNull()?.toInt() ?: throw HttpError(400, "Loan duration in days is required")
        val freq = q.query["repaymentPeriod"]?.trim()?.uppercase()?.takeIf { it.isNotEmpty() } ?: p.repaymentFrequency
        s.checkRange(p, amount, days)
        val c = s.calculate(p, amount, days, freq)
        ok("calculation" to c, "product" to productSummary(p))
    }
    r.post("loan-products") { q ->
        admin(q)
        val p = Product().apply {
            id = (s.products.keys.maxOrNull() ?: 0) + 1; code = String.format("LP%03d", id); displayOrder = id; createdAt = s.nowIso()
            processingFeeFlat = null; processingFeePercentage = null
        }
        patch(p, q, PRODUCT_KEYS)
        validateProduct(p)
        if (s.products.values.any { it.name.equals(p.name, true) }) throw HttpError(409, "A loan product with this name already exists")
        s.products[p.id] = p
        Resp(201, ok("loanProduct" to s.productJson(p)))
    }
    r.put("loan-products/{id}") { q ->
        admin(q)
        val p = s.product(pid(q))
        val backup = gson.toJson(p)
        patch(p, q, PRODUCT_KEYS + "status")
        try { validateProduct(p); if (p.status !in setOf("ACTIVE", "INACTIVE", "DRAFT")) throw HttpError(422, "Invalid status") }
        catch (e: HttpError) { s.products[p.id] = gson.fromJson(backup, Product::class.java); throw e }
        ok("loanProduct" to s.productJson(p))
    }
    r.delete("loan-products/{id}") { q ->
        admin(q)
        val p = s.product(pid(q))
        if (s.apps.values.any { it.loanProductId == p.id }) {
            p.status = "INACTIVE"
            ok("message" to "Loan product deactivated (it has applications)")
        } else { s.products.remove(p.id); ok("message" to "Loan product deleted") }
    }
}

/** Copies an application request body onto [a], checking it against the product and the user. */
fun Api.fillApplication(q: Req, u: User, a: Application) {
    val e = linkedMapOf<String, String>()
    val pid = q.int("loanProductId") ?: throw HttpError(422, "Loan product is required", mapOf("loanProductId" to "Loan product is required"))
    val p = s.products[pid] ?: throw HttpError(404, "Loan product not found")
    if (p.status != "ACTIVE") e["loanProductId"] = "This loan product is not available"
    val amount = q.dbl("requestedAmount") ?: 0.0
    if (amount < p.minAmount || amount > p.maxAmount) e["requestedAmount"] = "Amount must be between ${kes(p.minAmount)} and ${kes(p.maxAmount)}"
    val months = q.int("durationMonths") ?: 0
    val days = q.int("totalDurationDays")?.takeIf { it > 0 } ?: (months * 30)
    if (days < 1 || days > p.maxDurationMonths * 30) e["durationMonths"] = "Duration must be between 1 and ${p.maxDurationMonths * 30} days"
    val freq = q.str("repaymentFrequency")?.uppercase()?.takeIf { it.isNotBlank() } ?: p.repaymentFrequency
    if (freq !in PERIOD_DAYS) e["repaymentFrequency"] = "Invalid repayment frequency"
    val purpose = q.str("purpose")?.trim() ?: ""
    if (purpose.isEmpty()) e["purpose"] = "Purpose is required"
    val emp = q.str("employmentStatus")?.trim()?.uppercase()?.replace(' ', '_') ?: ""
    if (emp !in EMPLOYMENT) e["employmentStatus"] = "Employment status must be one of ${EMPLOYMENT.joinToString()}"
    if (q.bool("consentToCredit") != true) e["consentToCredit"] = "Consent to a credit check is required"
    if (q.bool("termsAccepted") != true) e["termsAccepted"] = "You must accept the terms"
    var g: GuarantorInfo? = null
    q.str("savedGuarantorId")?.takeIf { it.isNotBlank() }?.let { gid ->
        val sg = s.guarantors[gid]?.takeIf { it.userId == u.id } ?: throw HttpError(404, "Saved guarantor not found")
        g = GuarantorInfo().apply { name = sg.name; phone = sg.phone; nationalId = sg.nationalId; relationship = sg.relationship ?: ""; address = sg.address ?: ""; email = sg.email }
    }
    if (g == null && !q.str("guarantorName").isNullOrBlank()) {
        g = GuarantorInfo().apply {
            name = q.str("guarantorName")!!.trim(); phone = normPhone(q.str("guarantorPhone")); nationalId = q.str("guarantorNationalId")?.trim() ?: ""
            relationship = q.str("guarantorRelationship") ?: ""; address = q.str("guarantorAddress") ?: ""
        }
        if (g!!.phone.isBlank()) e["guarantorPhone"] = "Guarantor phone is required"
        if (g!!.nationalId.isBlank()) e["guarantorNationalId"] = "Guarantor national ID is required"
    }
    if (p.requiresGuarantor && g == null) e["guarantorName"] = "This product requires a guarantor"
    if (g != null && g!!.nationalId.isNotBlank() && g!!.nationalId == u.nationalId) e["guarantorNationalId"] = "You cannot be your own guarantor"
    if (e.isNotEmpty()) throw HttpError(422, e.values.first(), e)

    val t = s.nowIso()
    val prevGuarantor = a.guarantor
    a.loanProductId = p.id; a.requestedAmount = amount; a.durationMonths = if (months > 0) months else max(1, (days + 29) / 30)
    a.totalDays = days; a.repaymentFrequency = freq; a.purpose = purpose; a.employmentStatus = emp
    a.employer = q.str("employer"); a.monthlyIncome = q.dbl("monthlyIncome"); a.businessName = q.str("businessName"); a.businessType = q.str("businessType")
    a.nextOfKinName = q.str("nextOfKinName"); a.nextOfKinPhone = q.str("nextOfKinPhone"); a.nextOfKinRelationship = q.str("nextOfKinRelationship")
    a.consentToCredit = true; a.termsAccepted = true; a.consentDate = t; a.additionalNotes = q.str("additionalNotes")
    a.latitude = q.dbl("latitude"); a.longitude = q.dbl("longitude"); a.locationName = q.str("locationName")
    a.guarantor = g?.also { ng -> if (prevGuarantor != null && prevGuarantor.nationalId == ng.nationalId && prevGuarantor.phone == ng.phone) {
        ng.consentGiven = prevGuarantor.consentGiven; ng.consentDate = prevGuarantor.consentDate; ng.verificationStatus = prevGuarantor.verificationStatus
    } }
    a.guarantorName = g?.name; a.guarantorPhone = g?.phone; a.guarantorRelationship = g?.relationship
    a.guarantorVerificationStatus = if (g == null) "NOT_REQUIRED" else if (g!!.consentGiven) "VERIFIED" else "PENDING"
    a.ipAddress = q.ex.remoteAddress?.address?.hostAddress; a.updatedAt = t
    if (g != null && q.bool("saveGuarantorForFuture") == true && q.str("savedGuarantorId").isNullOrBlank() &&
        s.guarantors.values.none { it.userId == u.id && it.nationalId == g!!.nationalId }) {
        val sg = SavedGuarantor().apply {
            id = s.newId(); userId = u.id; name = g!!.name; phone = g!!.phone; nationalId = g!!.nationalId
            relationship = g!!.relationship.ifBlank { null }; address = g!!.address.ifBlank { null }; nickname = q.str("guarantorNickname")
            isPrimary = s.guarantors.values.none { it.userId == u.id }; createdAt = t; updatedAt = t
        }
        s.guarantors[sg.id] = sg
    }
}

fun Api.checkEligible(u: User, except: String? = null) {
    if (!u.emailVerified) throw HttpError(422, "Please verify your email before applying", mapOf("email" to "Email not verified"))
    val missing = listOf("firstName" to u.firstName, "lastName" to u.lastName, "nationalId" to u.nationalId, "phoneNumber" to u.phoneNumber,
        "dateOfBirth" to u.dateOfBirth, "address" to u.address, "county" to u.county).filter { it.second.isNullOrBlank() }.map { it.first }
    if (missing.isNotEmpty()) throw HttpError(422, "Complete your profile before applying (missing: ${missing.joinToString()})", mapOf("profile" to "Missing: ${missing.joinToString()}"))
    if (s.apps.values.any { it.userId == u.id && it.id != except && isOpen(it) }) throw HttpError(409, "You already have a pending application or an active loan")
}

/** Clears every decision so a rejected or cancelled application can go through the pipeline again. */
fun resetDecision(a: Application) {
    a.status = "SUBMITTED"; a.reviewedBy = null; a.reviewedAt = null; a.reviewNotes = null; a.rejectionReason = null; a.approvedAmount = null
    a.agentReviewStatus = a.agentId?.let { "PENDING" }; a.agentReviewedAt = null; a.agentReviewNotes = null; a.agentRiskScore = null
    a.agentRiskCategory = null; a.agentRecommendations = null
    a.approvalConsentStatus = "PENDING"; a.approvalConsentToken = null; a.approvalConsentRequestedAt = null; a.approvalConsentExpiresAt = null
    a.approvalConsentGivenAt = null; a.userConsentNotes = null; a.acceptedInGracePeriod = false; a.consentExtensionCount = 0
    a.disbursementApprovalStatus = "NOT_REQUIRED"; a.disbursementRejectionReason = null; a.disbursementRejectedAt = null
    a.disbursementApprovedAt = null; a.disbursementApprovedBy = null
}

fun Api.issueConsent(a: Application) {
    val t = s.now()
    a.approvalConsentStatus = "PENDING"; a.approvalConsentToken = s.randomToken(18); a.approvalConsentRequestedAt = iso(t)
    a.approvalConsentExpiresAt = iso(t.plus(Duration.ofHours(CONSENT_HOURS)))
    s.log("loan offer for ${a.applicationNumber}: consent token ${a.approvalConsentToken} (${s.base}loan-applications/consent/${a.approvalConsentToken})")
}

fun Api.notification(a: Application): Map<String, Any?> {
    val amount = a.approvedAmount ?: a.requestedAmount
    val p = s.product(a.loanProductId)
    val c = s.appCalc(a, amount)
    val now = s.now()
    val exp = parseIso(a.approvalConsentExpiresAt) ?: now
    val expired = now.isAfter(exp)
    val beyond = now.isAfter(exp.plus(Duration.ofHours(GRACE_HOURS)))
    val hours = max(0L, Duration.between(now, exp).toHours())
    val status = s.consentStatus(a)
    return linkedMapOf("applicationId" to a.id, "applicationNumber" to a.applicationNumber, "approvedAmount" to amount,
        "requestedAmount" to a.requestedAmount, "durationMonths" to a.durationMonths, "displayDuration" to displayDuration(a.totalDays),
        "interestRate" to "${p.interestRate}% ${periodText(p.interestRatePeriod)}", "monthlyPayment" to c.scheduledPaymentAmount,
        "totalAmountOwed" to c.totalAmountOwed, "disbursedAmount" to c.disbursedAmount, "processingFee" to c.totalProcessingFee,
        "totalInterest" to c.totalInterestOwed, "consentToken" to (a.approvalConsentToken ?: ""), "expiresAt" to iso(exp),
        "consentStatus" to status, "isExpired" to expired, "daysSinceExpiry" to if (expired) Duration.between(exp, now).toDays().toInt() else 0,
        "hoursRemaining" to hours.toInt(), "canStillAccept" to (status == "PENDING" && !beyond),
        "urgency" to when { beyond -> "EXPIRED"; expired -> "GRACE_PERIOD"; hours < 6 -> "CRITICAL"; hours < 24 -> "HIGH"; else -> "NORMAL" },
        "isInGracePeriod" to (expired && !beyond), "isBeyondGracePeriod" to beyond, "wasExtended" to (a.consentExtensionCount > 0),
        "extensionCount" to a.consentExtensionCount)
}

fun Api.appSummary(a: Application) = linkedMapOf("id" to a.id, "applicationNumber" to a.applicationNumber, "status" to a.status)
fun Api.disbursementReply(a: Application, message: String, d: Disbursement?) = ok("message" to message, "application" to linkedMapOf(
    "id" to a.id, "applicationNumber" to a.applicationNumber,
    "disbursementStatus" to (d?.status ?: a.disbursementApprovalStatus),
    "approvedBy" to a.disbursementApprovedBy, "approvedAt" to a.disbursementApprovedAt))

/** Starts a disbursement attempt: MANUAL waits for confirm-manual, any other method pays out at once. */
fun Api.startDisbursement(a: Application, method: String): Disbursement {
    val u = s.users[a.userId]
    val prev = s.disbursementsOf(a.id)
    val d = Disbursement().apply {
        id = s.newId(); disbursementNumber = s.number("DSB"); applicationId = a.id; amount = s.appCalc(a).disbursedAmount
        this.method = method; createdAt = s.nowIso(); recipientPhone = u?.phoneNumber; retryCount = prev.size
    }
    s.disbursements[d.id] = d
    if (method != "MANUAL") {
        if (method == "MPESA" && d.recipientPhone.isNullOrBlank()) { d.status = "FAILED"; d.errorMessage = "Borrower has no phone number for M-Pesa" }
        else s.completeDisbursement(a, d, method.take(3) + s.randomToken(6).uppercase())
    }
    return d
}

fun Api.readiness(a: Application): Map<String, Any?> {
    val p = s.products[a.loanProductId]
    val (missing, failed) = hasRequiredDocs(a)
    fun item(required: Boolean, status: String, complete: Boolean, notes: String) =
        linkedMapOf("required" to required, "status" to status, "complete" to complete, "notes" to notes)
    val allDocs = s.userDocsOf(a.userId).map { it.verificationStatus } + a.documents.map { it.verificationStatus }
    val docs = item(true, when { failed.isNotEmpty() -> "FAILED"; missing.isNotEmpty() -> "PENDING"; allDocs.all { it == "VERIFIED" } -> "VERIFIED"; else -> "UPLOADED" },
        missing.isEmpty() && failed.isEmpty(),
        if (missing.isEmpty()) "${allDocs.size} document(s) uploaded" + (if (failed.isEmpty()) "" else ", failed: ${failed.joinToString()}") else "Missing: ${missing.joinToString()}")
    val gReq = p?.requiresGuarantor == true || a.guarantor != null
    val guar = item(gReq, a.guarantor?.let { if (it.consentGiven) "VERIFIED" else "PENDING" } ?: if (gReq) "MISSING" else "NOT_REQUIRED",
        !gReq || a.guarantor?.consentGiven == true,
        a.guarantor?.let { if (it.consentGiven) "Guarantor ${it.name} consented" else "Waiting for consent from ${it.name}" } ?: "No guarantor")
    val nid = s.users[a.userId]?.nationalId
    val idv = item(false, if (nid.isNullOrBlank()) "PENDING" else "VERIFIED", !nid.isNullOrBlank(), if (nid.isNullOrBlank()) "No national ID on profile" else "National ID $nid on profile")
    val credit = item(false, "NOT_REQUIRED", true, "No credit bureau check is configured")
    val risk = (a.riskScore ?: a.agentRiskScore)
    val riskItem = item(false, if (risk != null) "COMPLETE" else "PENDING", risk != null, risk?.let { "Risk score $it" } ?: "No risk assessment yet")
    val agentReq = a.agentId != null
    val agentDone = a.agentReviewStatus in setOf("APPROVED", "REJECTED")
    val agentItem = item(agentReq, a.agentReviewStatus ?: "NOT_REQUIRED", !agentReq || agentDone, if (!agentReq) "No referring agent" else "Agent review: ${a.agentReviewStatus}")
    val checklist = linkedMapOf("documents" to docs, "guarantor" to guar, "idVerification" to idv, "creditCheck" to credit, "riskAssessment" to riskItem, "agentReview" to agentItem)
    val required = checklist.values.filter { it["required"] == true }
    val issues = required.filter { it["complete"] != true }.map { it["notes"] as String }
    val ready = a.status in ADMIN_REVIEWABLE + setOf("AGENT_REVIEW", "AGENT_REJECTED")
    return ok("applicationId" to a.id, "applicationNumber" to a.applicationNumber, "currentStatus" to a.status, "readyForReview" to ready,
        "completionPercentage" to if (required.isEmpty()) 100 else required.count { it["complete"] == true } * 100 / required.size,
        "checklist" to checklist, "issues" to issues, "canApprove" to (a.status in ADMIN_REVIEWABLE && issues.isEmpty()), "canReject" to ready)
}

fun Api.applicationRoutes() {
    r.post("loan-applications") { q ->
        val u = user(q)
        checkEligible(u)
        val a = Application().apply { id = s.newId(); applicationNumber = s.number("APP"); userId = u.id; createdAt = s.nowIso() }
        fillApplication(q, u, a)
        s.referralOfUser(u.id)?.let { s.agents[it.agentId] }?.takeIf { it.status == "ACTIVE" }?.let { a.agentId = it.userId; a.agentReviewStatus = "PENDING" }
        a.documentVerificationStatus = "PENDING"
        s.apps[a.id] = a
        s.log("application ${a.applicationNumber} submitted by ${u.email}")
        Resp(201, ok("application" to s.appJson(a), "message" to "Application submitted"))
    }
    r.get("loan-applications/my-applications") { q ->
        val u = user(q)
        val list = s.apps.values.filter { it.userId == u.id }.sortedByDescending { it.createdAt }.map { s.appJson(it) }
        ok("applications" to list, "total" to list.size)
    }
    r.get("loan-applications") { q ->
        val u = user(q)
        val status = q.query["status"]?.uppercase()?.takeIf { it.isNotBlank() && it != "ALL" }
        val scope = when (u.role) {
            "ADMIN" -> s.apps.values.toList()
            "AGENT" -> s.apps.values.filter { it.agentId == u.id }
            else -> throw HttpError(403, "Access denied. Admin role required.")
        }
        val list = scope.filter { status == null || it.status == status }.sortedByDescending { it.createdAt }.map { s.appJson(it) }
        ok("applications" to list, "total" to list.size)
    }
    r.get("loan-applications/stats") { q ->
        admin(q)
        val c = s.apps.values.groupingBy { it.status }.eachCount()
        fun n(vararg st: String) = st.sumOf { c[it] ?: 0 }
        val approved = n("APPROVED", "DISBURSED", "CLOSED"); val rejected = n("REJECTED")
        ok("stats" to linkedMapOf("total" to s.apps.size, "submitted" to n("SUBMITTED"), "agentReview" to n("AGENT_REVIEW"),
            "agentApproved" to n("AGENT_APPROVED"), "agentRejected" to n("AGENT_REJECTED"), "underReview" to n("UNDER_REVIEW"),
            "approved" to approved, "rejected" to rejected,
            "approvalRate" to if (approved + rejected == 0) 0.0 else roundToCents(approved * 100.0 / (approved + rejected))))
    }
    r.get("loan-applications/{id}") { q -> ok("application" to s.appJson(visibleApp(q, q.p("id")).second)) }
    r.put("loan-applications/{id}") { q ->
        val u = user(q); val a = s.app(q.p("id"))
        if (a.userId != u.id) throw HttpError(403, "You can only change your own application")
        when (a.status) {
            in EDITABLE -> { fillApplication(q, u, a); if (a.status == "DOCUMENTS_PENDING" || a.status == "DRAFT") a.status = "SUBMITTED" }
            in REAPPLY -> { checkEligible(u, except = a.id); fillApplication(q, u, a); resetDecision(a); s.log("application ${a.applicationNumber} re-submitted") }
            else -> throw HttpError(400, "This application can no longer be changed")
        }
        ok("application" to s.appJson(a), "message" to "Application updated")
    }
    r.put("loan-applications/{id}/cancel") { q ->
        val u = user(q); val a = s.app(q.p("id"))
        if (a.userId != u.id && u.role != "ADMIN") throw HttpError(403, "You can only cancel your own application")
        if (a.status !in OPEN + "DRAFT") throw HttpError(400, "This application cannot be cancelled")
        a.status = "CANCELLED"; a.updatedAt = s.nowIso()
        ok("message" to "Application cancelled")
    }
    r.put("loan-applications/{id}/review") { q ->
        val admin = admin(q); val a = s.app(q.p("id"))
        val t = s.nowIso()
        when (decisionOf(q.str("decision"))) {
            "REJECTED" -> {
                if (a.status !in ADMIN_REVIEWABLE + setOf("AGENT_REVIEW", "AGENT_REJECTED")) throw HttpError(400, "Application cannot be rejected at this stage (${a.status})")
                a.rejectionReason = q.str("rejectionReason")?.trim()?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "Rejection reason is required")
                a.status = "REJECTED"
            }
            else -> {
                if (a.status !in ADMIN_REVIEWABLE) throw HttpError(400, "Application cannot be approved at this stage (${a.status})")
                val p = s.product(a.loanProductId)
                val amount = q.dbl("approvedAmount") ?: throw HttpError(400, "Approved amount is required")
                if (amount < p.minAmount || amount > p.maxAmount) throw HttpError(400, "Approved amount must be between ${kes(p.minAmount)} and ${kes(p.maxAmount)}")
                val skipDocs = q.bool("skipDocumentVerification") == true; val skipG = q.bool("skipGuarantorVerification") == true
                val override = q.str("overrideReason")?.trim()?.takeIf { it.isNotEmpty() }
                if ((skipDocs || skipG) && override == null) throw HttpError(400, "An override reason is required to skip verification")
                if (!skipDocs) {
                    val (missing, failed) = hasRequiredDocs(a)
                    if (missing.isNotEmpty()) throw HttpError(400, "Required documents missing: ${missing.joinToString()}")
                    if (failed.isNotEmpty()) throw HttpError(400, "Some documents failed verification: ${failed.joinToString()}")
                }
                if (!skipG) {
                    if (p.requiresGuarantor && a.guarantor == null) throw HttpError(400, "This product requires a guarantor")
                    if (a.guarantor != null && !a.guarantor!!.consentGiven) throw HttpError(400, "Guarantor consent has not been given yet")
                }
                a.approvedAmount = amount; a.status = "APPROVED"
                a.commissionNotes = override?.let { "Verification override: $it" }
                issueConsent(a)
            }
        }
        a.reviewedBy = admin.id; a.reviewedAt = t; a.reviewNotes = q.str("reviewNotes") ?: a.reviewNotes; a.updatedAt = t
        ok("application" to s.appJson(a), "message" to "Application ${a.status.lowercase()}")
    }
    r.get("loan-applications/{applicationId}/review-readiness") { q -> admin(q); readiness(s.app(q.p("applicationId"))) }
    r.post("loan-applications/{id}/reapprove") { q ->
        admin(q); val a = s.app(q.p("id"))
        if (a.status != "APPROVED") throw HttpError(400, "Only approved applications can be re-approved (status ${a.status})")
        val errors = mutableListOf<String>()
        var sent = false; var started = false
        if (q.bool("retryNotifications") != false) {
            if (s.consentStatus(a) in setOf("PENDING", "EXPIRED")) { issueConsent(a); sent = true }
            else errors += "Borrower already answered the offer (${a.approvalConsentStatus})"
        }
        if (q.bool("retryDisbursement") != false) {
            val last = s.disbursementsOf(a.id).lastOrNull()
            when {
                a.disbursementApprovalStatus != "APPROVED" -> errors += "Disbursement has not been approved"
                last != null && last.status == "PENDING" -> errors += "A disbursement is already pending"
                else -> { val d = startDisbursement(a, last?.method ?: "MANUAL"); started = true; if (d.status == "FAILED") errors += d.errorMessage ?: "Disbursement failed" }
            }
        }
        q.str("notes")?.let { a.reviewNotes = listOfNotNull(a.reviewNotes, it).joinToString("\n") }
        a.updatedAt = s.nowIso()
        ok("message" to if (errors.isEmpty()) "Application re-approved" else "Re-approval finished with issues",
            "results" to linkedMapOf("notificationsSent" to sent, "disbursementInitiated" to started, "errors" to errors), "application" to appSummary(a))
    }
    r.post("loan-applications/{id}/reset-to-approved") { q ->
        admin(q); val a = s.app(q.p("id"))
        if (a.status !in setOf("APPROVED", "DISBURSED")) throw HttpError(400, "Only approved or disbursed applications can be reset (status ${a.status})")
        if (a.loanId != null && s.loans[a.loanId!!] != null) throw HttpError(400, "Application already has a loan; it cannot be reset")
        s.disbursementsOf(a.id).filter { it.status == "PENDING" || it.status == "PROCESSING" }.forEach { it.status = "FAILED"; it.errorMessage = "Cancelled by reset" }
        a.status = "APPROVED"; a.disbursedAt = null; a.disbursementReference = null; a.disbursementMethod = null; a.loanId = null
        if (s.consentStatus(a) == "ACCEPTED") a.disbursementApprovalStatus = "PENDING"
        a.reviewNotes = listOfNotNull(a.reviewNotes, q.str("reason")?.let { "Reset to approved: $it" }).joinToString("\n").ifEmpty { null }
        a.updatedAt = s.nowIso()
        ok("message" to "Application reset to APPROVED", "application" to appSummary(a),
            "nextSteps" to if (a.disbursementApprovalStatus == "PENDING") listOf("Approve the disbursement again", "Confirm the payout once sent")
                else listOf("Wait for the borrower to accept the offer", "Then approve the disbursement"))
    }

    // ---------- borrower consent to the offer ----------
    r.get("loan-applications/consent/pending") { q ->
        val u = user(q)
        s.apps.values.filter { it.userId == u.id && it.status == "APPROVED" && s.consentStatus(it) == "PENDING" && it.approvalConsentToken != null }
            .sortedBy { it.approvalConsentExpiresAt }.map { notification(it) }
    }
    fun byToken(t: String) = s.apps.values.firstOrNull { it.approvalConsentToken == t } ?: throw HttpError(404, "Consent not found")
    r.get("loan-applications/consent/{token}") { q -> notification(byToken(q.p("token"))) }
    r.post("loan-applications/consent/{token}/respond") { q ->
        val u = user(q); val a = byToken(q.p("token"))
        if (a.userId != u.id) throw HttpError(403, "This offer belongs to another account")
        val st = s.consentStatus(a)
        if (st == "EXPIRED") throw HttpError(400, "Offer window closed. Ask for an extension")
        if (st != "PENDING" || a.status != "APPROVED") throw HttpError(400, "This offer was already answered ($st)")
        val t = s.nowIso()
        val msg = if (decisionOf(q.str("decision")) == "APPROVED") {
            a.approvalConsentStatus = "ACCEPTED"; a.approvalConsentGivenAt = t; a.disbursementApprovalStatus = "PENDING"
            a.acceptedInGracePeriod = s.now().isAfter(parseIso(a.approvalConsentExpiresAt))
            "Loan offer accepted. Disbursement is awaiting approval."
        } else { a.approvalConsentStatus = "REJECTED"; "Loan offer declined" }
        a.userConsentNotes = q.str("notes"); a.updatedAt = t
        ok("message" to msg, "application" to linkedMapOf("id" to a.id, "applicationNumber" to a.applicationNumber, "consentStatus" to a.approvalConsentStatus))
    }
    r.post("loan-applications/consent/{token}/request-extension") { q ->
        val u = user(q); val a = byToken(q.p("token"))
        if (a.userId != u.id) throw HttpError(403, "This offer belongs to another account")
        if (s.consentStatus(a) !in setOf("PENDING", "EXPIRED") || a.status != "APPROVED") throw HttpError(400, "This offer was already answered")
        val days = q.int("days") ?: 0
        if (days !in 1..7) throw HttpError(400, "Extension must be between 1 and 7 days")
        if (a.consentExtensionCount >= 2) throw HttpError(400, "This offer has already been extended twice")
        val from = maxOf(s.now(), parseIso(a.approvalConsentExpiresAt) ?: s.now())
        a.approvalConsentExpiresAt = iso(from.plus(Duration.ofDays(days.toLong())))
        a.approvalConsentStatus = "PENDING"; a.consentExtensionCount++; a.lastConsentExtensionAt = s.nowIso(); a.updatedAt = a.lastConsentExtensionAt
        ok("message" to "Offer extended by $days day(s)", "newExpiryDate" to a.approvalConsentExpiresAt, "daysExtended" to days)
    }

    // ---------- disbursement ----------
    r.get("loan-applications/disbursement/pending-approvals") { q ->
        admin(q)
        val list = s.apps.values.filter { it.status == "APPROVED" && it.approvalConsentStatus == "ACCEPTED" && it.disbursementApprovalStatus == "PENDING" }
            .sortedBy { it.approvalConsentGivenAt }.map { a ->
                val u = s.users[a.userId]
                linkedMapOf("id" to a.id, "applicationNumber" to a.applicationNumber,
                    "user" to linkedMapOf("id" to a.userId, "fullName" to u?.fullName, "email" to u?.email, "phoneNumber" to u?.phoneNumber),
                    "approvedAmount" to (a.approvedAmount ?: 0.0), "requestedAmount" to a.requestedAmount, "consentGivenAt" to a.approvalConsentGivenAt,
                    "acceptedInGracePeriod" to a.acceptedInGracePeriod, "loanProduct" to (s.products[a.loanProductId]?.name ?: ""),
                    "daysPending" to Duration.between(parseIso(a.approvalConsentGivenAt) ?: s.now(), s.now()).toDays().toInt())
            }
        ok("applications" to list, "total" to list.size)
    }
    r.post("loan-applications/{id}/disbursement/approve") { q ->
        val admin = admin(q); val a = s.app(q.p("id"))
        if (a.status != "APPROVED") throw HttpError(400, "Application is not approved (status ${a.status})")
        if (a.approvalConsentStatus != "ACCEPTED") throw HttpError(400, "The borrower has not accepted the offer")
        if (a.disbursementApprovalStatus != "PENDING") throw HttpError(400, "Disbursement is not awaiting approval (${a.disbursementApprovalStatus})")
        val method = q.str("method")?.trim()?.uppercase()?.replace('-', '_')?.takeIf { it.isNotEmpty() } ?: "MANUAL"
        a.disbursementApprovalStatus = "APPROVED"; a.disbursementApprovedBy = admin.id; a.disbursementApprovedAt = s.nowIso()
        q.str("notes")?.let { a.reviewNotes = listOfNotNull(a.reviewNotes, it).joinToString("\n") }
        val d = startDisbursement(a, method)
        disbursementReply(a, when (d.status) {
            "COMPLETED" -> "Disbursement approved and paid out"
            "FAILED" -> "Disbursement approved but the payout failed: ${d.errorMessage}"
            else -> "Disbursement approved; confirm it once the money is sent"
        }, d)
    }
    r.post("loan-applications/{id}/disbursement/reject") { q ->
        admin(q); val a = s.app(q.p("id"))
        if (a.disbursementApprovalStatus != "PENDING") throw HttpError(400, "Disbursement is not awaiting approval (${a.disbursementApprovalStatus})")
        a.disbursementApprovalStatus = "REJECTED"; a.disbursementRejectionReason = q.str("reason") ?: "Rejected by admin"
        a.disbursementRejectedAt = s.nowIso(); a.updatedAt = a.disbursementRejectedAt
        disbursementReply(a, "Disbursement rejected", null)
    }
    r.post("disbursements/confirm-manual/{applicationId}") { q ->
        admin(q); val a = s.app(q.p("applicationId"))
        val ref = q.need("transactionReference", "Transaction reference")
        val d = s.disbursementsOf(a.id).lastOrNull { it.status == "PENDING" && it.method == "MANUAL" }
            ?: throw HttpError(400, "No manual disbursement is pending for this application")
        s.completeDisbursement(a, d, ref)
        disbursementReply(a, "Disbursement confirmed; loan created", d)
    }
    r.get("loan-applications/{id}/disbursement-status") { q ->
        admin(q); val a = s.app(q.p("id"))
        val all = s.disbursementsOf(a.id); val last = all.lastOrNull()
        val hasLoan = a.loanId?.let { s.loans[it] } != null
        linkedMapOf("hasLoan" to hasLoan, "hasDisbursement" to (last != null), "disbursementStatus" to last?.status, "latestDisbursement" to last,
            "canRetry" to (last?.status == "FAILED" && a.status == "APPROVED"), "canReset" to (!hasLoan && (a.status == "DISBURSED" || last?.status == "FAILED")),
            "statusIssue" to when {
                a.status == "DISBURSED" && !hasLoan -> "Application is marked disbursed but has no loan"
                last?.status == "FAILED" -> "Last disbursement failed: ${last.errorMessage}"
                else -> null
            },
            "allDisbursements" to all.map { linkedMapOf("id" to it.id, "status" to it.status, "createdAt" to it.createdAt) })
    }

    // ---------- guarantor consent (the link is printed to the log, as an SMS stand-in) ----------
    fun requestGuarantorConsent(a: Application): String {
        val g = a.guarantor ?: throw HttpError(404, "This application has no guarantor")
        if (g.consentGiven) throw HttpError(400, "Guarantor has already consented")
        if (g.consentToken == null) g.consentToken = s.randomToken(18)
        g.consentRequestedAt = s.nowIso()
        s.log("guarantor consent link for ${g.name} (${g.phone}), ${a.applicationNumber}: ${s.base}guarantor-consent/confirm/${g.consentToken}")
        return "Consent request sent to ${g.phone}"
    }
    r.post("guarantor-consent/send-request") { q -> admin(q); ok("message" to requestGuarantorConsent(s.app(q.need("applicationId", "Application id")))) }
    r.post("guarantor-consent/resend/{applicationId}") { q -> admin(q); ok("message" to requestGuarantorConsent(s.app(q.p("applicationId")))) }
    r.get("guarantor-consent/status/{applicationId}") { q ->
        val a = visibleApp(q, q.p("applicationId")).second
        val g = a.guarantor ?: throw HttpError(404, "This application has no guarantor")
        ok("guarantor" to linkedMapOf("name" to g.name, "phone" to g.phone, "relationship" to g.relationship, "consentGiven" to g.consentGiven,
            "consentDate" to g.consentDate, "verificationStatus" to g.verificationStatus, "consentRequestedAt" to g.consentRequestedAt,
            "consentPending" to (!g.consentGiven && g.consentRequestedAt != null)))
    }
    r.get("guarantor-consent/confirm/{token}") { q ->
        val a = s.apps.values.firstOrNull { it.guarantor?.consentToken == q.p("token") } ?: throw HttpError(404, "Consent link not found")
        val g = a.guarantor!!
        val t = s.nowIso()
        g.consentGiven = true; g.consentDate = t; g.verificationStatus = "VERIFIED"; g.verifiedAt = t
        a.guarantorVerificationStatus = "VERIFIED"; a.updatedAt = t
        Resp(200, null, "text/plain; charset=utf-8", "Thank you, ${g.name}. Your consent to guarantee ${a.applicationNumber} is recorded.\n".toByteArray())
    }
}
