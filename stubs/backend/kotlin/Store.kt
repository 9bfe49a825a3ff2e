// Replacement of the app's backend, for local runs and tests: in-memory state, seed, JSON views and shared rules.
package backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.security.SecureRandom
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
fun iso(i: Instant): String = ISO.format(i)
fun parseIso(s: String?): Instant? = s?.let { try { Instant.parse(it) } catch (e: Exception) { null } }
fun roundToCents(v: Double) = (v * 100).roundToLong() / 100.0
fun kes(v: Double) = "KES " + String.format("%,.0f", v)
fun ok(vararg p: Pair<String, Any?>): MutableMap<String, Any?> = linkedMapOf<String, Any?>("success" to true).apply { putAll(p) }

/** Kenyan numbers in one form: 07XXXXXXXX, 2547XXXXXXXX and +2547XXXXXXXX all become +2547XXXXXXXX. */
fun normPhone(p: String?): String {
    val d = (p ?: "").replace(Regex("[\\s-]"), "")
    return when {
        d.startsWith("+") -> d
        d.startsWith("254") -> "+$d"
        d.startsWith("0") && d.length == 10 -> "+254" + d.substring(1)
        d.length == 9 && (d.startsWith("7") || d.startsWith("1")) -> "+254$d"
        else -> d
    }
}

class User {
    var id = ""; var firstName = ""; var lastName = ""; var email = ""; var phoneNumber = ""
    var nationalId: String? = null; var dateOfBirth: String? = null; var gender: String? = null; var address: String? = null
    var city: String? = null; var county: String? = null; var monthlyIncome: Double? = null; var employmentStatus: String? = null
    var employer: String? = null; var occupation: String? = null; var nextOfKinName: String? = null; var nextOfKinPhone: String? = null
    var nextOfKinRelationship: String? = null; var bankName: String? = null; var accountNumber: String? = null; var accountName: String? = null
    var role = "USER"; var status = "ACTIVE"; var emailVerified = false; var phoneVerified = false; var authProvider = "LOCAL"
    var usedReferralCode: String? = null; var referredBy: String? = null; var profileImageUrl: String? = null
    var googleId: String? = null; var lastLoginAt: String? = null; var createdAt = ""; var updatedAt = ""
    val fullName get() = "$firstName $lastName".trim()
}

class Agent {
    var id = ""; var userId = ""; var referralCode = ""; var status = "ACTIVE"; var commissionRate = 2.5
    var minimumRepaymentPercentage = 70.0; var paymentMethod: String? = null; var mpesaNumber: String? = null
    var bankName: String? = null; var accountNumber: String? = null; var accountName: String? = null
    var businessName: String? = null; var county: String? = null; var town: String? = null; var createdAt = ""; var updatedAt = ""
}

class Product {
    var id = 0; var code = ""; var name = ""; var description = ""; var shortDescription: String? = null
    var minAmount = 0.0; var maxAmount = 0.0; var interestRate = 0.0; var interestFeeFlat = 0.0
    var interestRatePeriod = "PER_MONTH"; var interestRateType = "FLAT"; var repaymentFrequency = "MONTHLY"
    var minDurationMonths = 1; var maxDurationMonths = 1; var minMonthlyIncome: Double? = null
    var processingFeePercentage: Double? = null; var processingFeeFlat: Double? = null
    var requirements: List<String>? = null; var features: List<String>? = null; var benefits: List<String>? = null
    var requiresCollateral = false; var requiresGuarantor = false; var status = "ACTIVE"; var imageUrl: String? = null
    var iconName: String? = null; var displayOrder = 0; var createdAt = ""; var allowEarlyPayment = true
}

class GuarantorInfo {
    var name = ""; var phone = ""; var nationalId = ""; var relationship = ""; var address = ""; var email: String? = null
    var employer: String? = null; var monthlyIncome: Double? = null; var idDocumentUrl: String? = null
    var verificationStatus = "PENDING"; var verificationNotes: String? = null; var verifiedAt: String? = null
    var consentGiven = false; var consentDate: String? = null
    @Transient var consentToken: String? = null
    @Transient var consentRequestedAt: String? = null
}

class DocRecord {
    var type = ""; var fileName = ""; var uploadedAt = ""; var fileSize = 0; var mimeType = ""; var verificationStatus = "PENDING"
    var verificationNotes: String? = null; var verifiedAt: String? = null; var verifiedBy: String? = null
    @Transient var key = ""
}

class UserDoc {
    var id = ""; var userId = ""; var type = ""; var fileName = ""; var fileSize = 0L; var mimeType = ""
    var verificationStatus = "PENDING"; var verificationNotes: String? = null; var verifiedBy: String? = null
    var verifiedAt: String? = null; var uploadedAt = ""; var updatedAt = ""
    @Transient var key = ""
}

class Application {
    var id = ""; var applicationNumber = ""; var userId = ""; var loanId: String? = null; var loanProductId = 0
    var requestedAmount = 0.0; var durationMonths = 0; var status = "SUBMITTED"; var purpose = ""
    var employmentStatus: String? = null; var employer: String? = null; var monthlyIncome: Double? = null
    var businessName: String? = null; var businessType: String? = null
    var guarantor: GuarantorInfo? = null; var guarantorName: String? = null; var guarantorPhone: String? = null; var guarantorRelationship: String? = null
    var nextOfKinName: String? = null; var nextOfKinPhone: String? = null; var nextOfKinRelationship: String? = null
    var documents = mutableListOf<DocRecord>()
    var documentVerificationStatus: String? = null; var guarantorVerificationStatus: String? = null
    var consentToCredit = false; var termsAccepted = false; var consentDate: String? = null; var ipAddress: String? = null
    var riskScore: Int? = null; var riskCategory: String? = null; var riskFactors: List<String>? = null
    var reviewedBy: String? = null; var reviewedAt: String? = null; var reviewNotes: String? = null
    var rejectionReason: String? = null; var approvedAmount: Double? = null; var disbursedAt: String? = null
    var disbursementReference: String? = null; var disbursementMethod: String? = null; var additionalNotes: String? = null
    var createdAt = ""; var updatedAt: String? = null
    var agentId: String? = null; var agentReviewStatus: String? = null; var agentReviewedAt: String? = null
    var agentReviewNotes: String? = null; var agentRiskScore: Int? = null; var agentRiskCategory: String? = null
    var agentRecommendations: List<String>? = null; var commissionEligible = true; var commissionNotes: String? = null
    var repaymentFrequency: String? = null
    var approvalConsentStatus = "PENDING"; var approvalConsentRequestedAt: String? = null; var approvalConsentGivenAt: String? = null
    var approvalConsentExpiresAt: String? = null; var approvalConsentToken: String? = null; var userConsentNotes: String? = null
    var acceptedInGracePeriod = false; var consentExtensionCount = 0; var lastConsentExtensionAt: String? = null
    var disbursementApprovalStatus = "NOT_REQUIRED"; var disbursementApprovedBy: String? = null; var disbursementApprovedAt: String? = null
    var disbursementRejectionReason: String? = null; var disbursementRejectedAt: String? = null
    var latitude: Double? = null; var longitude: Double? = null; var locationName: String? = null
    @Transient var totalDays = 30
}

class Disbursement {
    var id = ""; var disbursementNumber = ""; var applicationId = ""; var amount = 0.0; var status = "PENDING"; var method = "MANUAL"
    var errorMessage: String? = null; var retryCount = 0; var createdAt = ""; var completedAt: String? = null
    var recipientPhone: String? = null; var transactionRef: String? = null
}

class Installment {
    var id = ""; var installmentNumber = 0; var dueDate = ""; var principalAmount = 0.0; var interestAmount = 0.0
    var totalAmount = 0.0; var paidAmount = 0.0; var penaltyAmount = 0.0; var paidAt: String? = null
    val remaining get() = roundToCents(totalAmount + penaltyAmount - paidAmount)
}

class Loan {
    var id = ""; var loanNumber = ""; var userId = ""; var applicationId = ""; var loanProductId = 0; var principal = 0.0
    var interestRate = 0.0; var durationMonths = 0; var totalAmount = 0.0; var totalAmountProjected = 0.0; var monthlyPayment = 0.0
    var totalInterest = 0.0; var processingFee = 0.0; var amountPaid = 0.0; var penaltyAmount = 0.0; var startDate = ""; var endDate = ""
    var status = "ACTIVE"; var createdAt = ""; var totalLoanDays = 0; var dailyInterestRate = 0.0; var disbursedAmount = 0.0
    var paidOffDate: String? = null; var interestFeeFlat = 0.0; var disbursementDate: String? = null; var isDisbursed = true
    var disbursementStatus = "COMPLETED"
    @Transient var schedule = mutableListOf<Installment>()
    @Transient var waived = 0.0
    @Transient var allowEarly = true
}

class Payment {
    var id = ""; var paymentNumber = ""; var loanId = ""; var userId = ""; var amount = 0.0; var method = "MPESA"; var status = "PENDING"
    var type = "REPAYMENT"; var externalReference: String? = null; var principalAmount: Double? = null; var interestAmount: Double? = null
    var penaltyAmount: Double? = null; var createdAt = ""; var processedAt: String? = null; var completedAt: String? = null
    var failedAt: String? = null; var errorMessage: String? = null; var mpesaPhoneNumber: String? = null; var notes: String? = null
    @Transient var checkoutRequestId: String? = null
}

class Commission {
    var id = ""; var agentId = ""; var loanId = ""; var userId = ""; var type = "LOAN_DISBURSEMENT"; var loanAmount = 0.0
    var commissionRate = 0.0; var commissionAmount = 0.0; var actualRepaymentAmount = 0.0; var status = "PENDING"
    var earnedAt: String? = null; var paidAt: String? = null; var paymentReference: String? = null; var paymentMethod: String? = null
    var createdAt = ""
}

class Referral {
    var id = ""; var agentId = ""; var userId = ""; var referralCode = ""; var createdAt = ""; var updatedAt = ""
    @Transient var metadata: JsonElement? = null
}

class SavedGuarantor {
    var id = ""; var userId = ""; var name = ""; var phone = ""; var nationalId = ""; var relationship: String? = null
    var address: String? = null; var email: String? = null; var nickname: String? = null; var isPrimary = false
    var createdAt = ""; var updatedAt = ""
}

/** The amounts of one loan offer; field names are those of the app's CalculationDto. */
class Calculation(
    val requestedAmount: Double, val disbursedAmount: Double, val processingFeeFlat: Double, val processingFeePercentage: Double,
    val processingFeePercentageAmount: Double, val totalProcessingFee: Double, val interestFeeFlat: Double,
    val interestRatePercentage: Double, val interestRatePeriod: String, val dailyInterestRate: Double,
    val totalInterestOwed: Double, val totalPrincipalOwed: Double, val totalAmountOwed: Double, val numberOfPayments: Int,
    val scheduledPaymentAmount: Double, val repaymentFrequency: String, val totalLoanDays: Int, val earlyPaymentEnabled: Boolean,
    val earlyPaymentSavings: Map<String, Any>?, val earlyPaymentExplanation: String?,
    @Transient val schedule: List<Installment>
)

class Token(val userId: String, val expires: Instant, val refresh: Boolean)
class Code(val code: String, val expires: Instant, val sentAt: Instant, var attempts: Int = 0)

const val ACCESS_TTL_MIN = 60L
const val CONSENT_HOURS = 48L
const val GRACE_HOURS = 24L
val PERIOD_DAYS = mapOf("DAILY" to 1, "WEEKLY" to 7, "MONTHLY" to 30)
val REQUIRED_USER_DOCS = listOf("NATIONAL_ID_FRONT", "NATIONAL_ID_BACK")

class Store(seed: File, val log: (String) -> Unit) {
    var clock: Clock = Clock.systemUTC()
    /** Base URL the current request came in on; file URLs are built from it. */
    var base = "http://127.0.0.1:5001/"
    val users = linkedMapOf<String, User>()
    val passwords = hashMapOf<String, String>()
    val agents = linkedMapOf<String, Agent>()
    val products = linkedMapOf<Int, Product>()
    val apps = linkedMapOf<String, Application>()
    val loans = linkedMapOf<String, Loan>()
    val payments = linkedMapOf<String, Payment>()
    val disbursements = linkedMapOf<String, Disbursement>()
    val commissions = linkedMapOf<String, Commission>()
    val referrals = linkedMapOf<String, Referral>()
    val guarantors = linkedMapOf<String, SavedGuarantor>()
    val userDocs = linkedMapOf<String, UserDoc>()
    val files = hashMapOf<String, Pair<String, ByteArray>>()
    val tokens = hashMapOf<String, Token>()
    val emailOtps = hashMapOf<String, Code>()
    val phoneOtps = hashMapOf<String, Code>()
    val resetCodes = hashMapOf<String, Code>()
    val resetRequests = hashMapOf<String, MutableList<Instant>>()
    private val rnd = SecureRandom()
    private var seq = 0

    init { loadSeed(seed) }

    fun now(): Instant = Instant.now(clock)
    fun nowIso() = iso(now())
    fun newId(): String = UUID.randomUUID().toString()
    fun number(prefix: String) = "$prefix-" + DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneOffset.UTC).format(now()) + "-" + String.format("%05d", ++seq)
    fun randomToken(bytes: Int = 24): String = ByteArray(bytes).also { rnd.nextBytes(it) }.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
    fun sixDigits() = String.format("%06d", rnd.nextInt(1_000_000))

    private fun loadSeed(f: File) {
        if (!f.isFile) throw IllegalStateException("Seed file not found: ${f.absolutePath}")
        val root = JsonParser.parseString(f.readText()).asJsonObject
        val t = nowIso()
        root.getAsJsonArray("users")?.forEach { e ->
            val o = e.asJsonObject
            val u = gson.fromJson(o, User::class.java)
            u.email = u.email.lowercase(); u.phoneNumber = normPhone(u.phoneNumber)
            if (u.createdAt.isEmpty()) u.createdAt = t
            if (u.updatedAt.isEmpty()) u.updatedAt = u.createdAt
            users[u.id] = u
            passwords[u.id] = hash(o.get("password").asString)
        }
        root.getAsJsonArray("agents")?.forEach { e ->
            val a = gson.fromJson(e, Agent::class.java)
            if (a.createdAt.isEmpty()) a.createdAt = t
            if (a.updatedAt.isEmpty()) a.updatedAt = a.createdAt
            agents[a.id] = a
        }
        root.getAsJsonArray("referrals")?.forEach { e ->
            val r = gson.fromJson(e, Referral::class.java)
            if (r.createdAt.isEmpty()) r.createdAt = t
            if (r.updatedAt.isEmpty()) r.updatedAt = r.createdAt
            referrals[r.id] = r
        }
        root.getAsJsonArray("loanProducts")?.forEach { e ->
            val p = gson.fromJson(e, Product::class.java)
            if (p.createdAt.isEmpty()) p.createdAt = t
            products[p.id] = p
        }
        log("seed loaded from ${f.path}: ${users.size} users, ${agents.size} agents, ${products.size} products")
    }

    // ---------- passwords and tokens ----------
    fun hash(pw: String, salt: ByteArray = ByteArray(16).also { rnd.nextBytes(it) }): String {
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(pw.toCharArray(), salt, 10000, 256)).encoded
        val b64 = Base64.getEncoder()
        return b64.encodeToString(salt) + ":" + b64.encodeToString(key)
    }
    fun checkPassword(userId: String, pw: String): Boolean {
        val stored = passwords[userId] ?: return false
        return hash(pw, Base64.getDecoder().decode(stored.substringBefore(":"))) == stored
    }
    fun issueTokens(u: User): Pair<String, String> {
        val access = randomToken(); val refresh = randomToken(32)
        tokens[access] = Token(u.id, now().plus(Duration.ofMinutes(ACCESS_TTL_MIN)), false)
        tokens[refresh] = Token(u.id, now().plus(Duration.ofDays(30)), true)
        return access to refresh
    }
    fun userByAccess(t: String): User? = tokens[t]?.takeIf { !it.refresh && it.expires.isAfter(now()) }?.let { users[it.userId] }
    fun revokeUserTokens(userId: String, refreshOnly: Boolean) { tokens.entries.removeIf { it.value.userId == userId && (it.value.refresh || !refreshOnly) } }

    // ---------- lookups ----------
    fun userByEmail(e: String?) = e?.trim()?.lowercase()?.let { m -> users.values.firstOrNull { it.email == m } }
    fun userByPhone(p: String?) = normPhone(p).takeIf { it.isNotEmpty() }?.let { n -> users.values.firstOrNull { it.phoneNumber == n } }
    fun agentOfUser(userId: String) = agents.values.firstOrNull { it.userId == userId }
    fun agentByIdOrUser(id: String) = agents[id] ?: agentOfUser(id)
    fun agentByCode(code: String?) = code?.trim()?.uppercase()?.let { c -> agents.values.firstOrNull { it.referralCode.uppercase() == c } }
    fun referralOfUser(userId: String) = referrals.values.firstOrNull { it.userId == userId }
    fun product(id: Int) = products[id] ?: throw HttpError(404, "Loan product not found")
    fun app(id: String) = apps[id] ?: throw HttpError(404, "Application not found")
    fun loan(id: String) = loans[id] ?: throw HttpError(404, "Loan not found")
    fun userDocsOf(userId: String) = userDocs.values.filter { it.userId == userId }
    fun disbursementsOf(appId: String) = disbursements.values.filter { it.applicationId == appId }.sortedBy { it.createdAt }

    // ---------- JSON views ----------
    fun tree(o: Any): JsonObject = gson.toJsonTree(o).asJsonObject
    fun userJson(u: User): JsonObject = tree(u).apply {
        addProperty("fullName", u.fullName); addProperty("isAdmin", u.role == "ADMIN"); addProperty("isAgent", u.role == "AGENT")
        addProperty("profileCompleted", u.phoneNumber.isNotBlank())
    }
    fun productJson(p: Product): JsonObject = tree(p).apply {
        val pa = apps.values.filter { it.loanProductId == p.id }
        addProperty("totalApplications", pa.size)
        addProperty("approvedApplications", pa.count { it.status in setOf("APPROVED", "DISBURSED", "CLOSED") })
    }
    fun fileUrl(key: String) = base + key
    fun docJson(d: DocRecord): JsonObject = tree(d).apply { addProperty("fileUrl", fileUrl(d.key)) }
    fun userDocJson(d: UserDoc): JsonObject = tree(d).apply {
        addProperty("fileUrl", fileUrl(d.key)); addProperty("signedUrl", signedUrl(d.key))
    }
    fun signedUrl(key: String) = fileUrl(key) + "?sig=" + randomToken(12)

    /** Consent status with expiry applied: PENDING turns EXPIRED once the grace period is over. */
    fun consentStatus(a: Application): String {
        val exp = parseIso(a.approvalConsentExpiresAt)
        return if (a.approvalConsentStatus == "PENDING" && exp != null && now().isAfter(exp.plus(Duration.ofHours(GRACE_HOURS)))) "EXPIRED"
        else a.approvalConsentStatus
    }
    fun appJson(a: Application): JsonObject = tree(a).apply {
        add("documents", JsonArray().also { arr -> a.documents.forEach { arr.add(docJson(it)) } })
        addProperty("approvalConsentStatus", consentStatus(a))
        products[a.loanProductId]?.let { add("loanProduct", productJson(it)) }
        users[a.userId]?.let { add("user", userJson(it)) }
        a.agentId?.let { users[it] }?.let { add("agent", userJson(it)) }
    }
    fun agentStats(a: Agent): Map<String, Any> {
        val refs = referrals.values.filter { it.agentId == a.id }
        val cs = commissions.values.filter { it.agentId == a.id }
        val agentApps = apps.values.filter { it.agentId == a.userId }
        fun sum(vararg st: String) = roundToCents(cs.filter { it.status in st }.sumOf { it.commissionAmount })
        return linkedMapOf(
            "totalReferrals" to refs.size,
            "activeReferrals" to refs.count { referralStatus(it) in setOf("ACTIVE", "CONVERTED") },
            "approvedLoans" to agentApps.count { it.status in setOf("APPROVED", "DISBURSED", "CLOSED") },
            "pendingReviews" to agentApps.count { it.status in setOf("SUBMITTED", "AGENT_REVIEW") && it.agentReviewStatus == "PENDING" },
            "totalCommissionEarned" to sum("EARNED", "PAID"),
            "pendingCommission" to sum("PENDING"),
            "commissionPaid" to sum("PAID"))
    }
    fun agentJson(a: Agent): JsonObject = tree(a).apply {
        val m = agentStats(a)
        listOf("totalReferrals", "activeReferrals", "approvedLoans", "totalCommissionEarned", "pendingCommission").forEach { add(it, gson.toJsonTree(m[it])) }
        add("totalCommissionPaid", gson.toJsonTree(m["commissionPaid"]))
        users[a.userId]?.let { add("user", userJson(it)) }
    }
    /** PENDING until the referred user applies, ACTIVE once applied, CONVERTED once a loan is disbursed. */
    fun referralStatus(r: Referral) = when {
        loans.values.any { it.userId == r.userId } -> "CONVERTED"
        apps.values.any { it.userId == r.userId } -> "ACTIVE"
        else -> "PENDING"
    }
    fun referralJson(r: Referral): JsonObject = tree(r).apply {
        addProperty("status", referralStatus(r)); users[r.userId]?.let { add("user", userJson(it)) }
    }
    fun commissionJson(c: Commission): JsonObject = tree(c).apply {
        loans[c.loanId]?.let { add("loan", JsonObject().apply { addProperty("loanNumber", it.loanNumber) }) }
        users[c.userId]?.let { add("user", userJson(it)) }
    }

    // ---------- loan calculation ----------
    fun dailyRate(p: Product) = p.interestRate / when (p.interestRatePeriod) {
        "PER_DAY" -> 1.0; "PER_WEEK" -> 7.0; "PER_MONTH" -> 30.0; "PER_YEAR" -> 365.0
        else -> throw HttpError(400, "Unknown interest rate period ${p.interestRatePeriod}")
    }

    /**
     * Interest, fees, total and schedule for [amount] over [days] at [freq]. FLAT and
     * TIME_BASED_REDUCING charge the daily rate on the whole principal for every day;
     * REDUCING_BALANCE charges it on the principal still outstanding in each period. The flat
     * interest fee is added on top and spread over the instalments.
     */
    fun calculate(p: Product, amount: Double, days: Int, freq: String, start: Instant = now()): Calculation {
        val period = PERIOD_DAYS[freq] ?: throw HttpError(400, "Invalid repayment period: $freq")
        val daily = dailyRate(p)
        val n = max(1, ceil(days / period.toDouble()).toInt())
        val pfPct = p.processingFeePercentage ?: 0.0
        val pfFlat = p.processingFeeFlat ?: 0.0
        val pfPctAmt = roundToCents(amount * pfPct / 100)
        val totalPf = roundToCents(pfFlat + pfPctAmt)
        val principalEach = roundToCents(amount / n)
        var outstanding = amount
        var prevDay = 0
        val items = (1..n).map { i ->
            val dueDay = min(i * period, days)
            val len = dueDay - prevDay; prevDay = dueDay
            val principal = if (i == n) roundToCents(amount - principalEach * (n - 1)) else principalEach
            val base = if (p.interestRateType == "REDUCING_BALANCE") outstanding else amount
            val interest = roundToCents(base * daily / 100 * len + p.interestFeeFlat / n)
            outstanding -= principal
            Installment().apply {
                id = newId(); installmentNumber = i; dueDate = iso(start.plus(Duration.ofDays(dueDay.toLong())))
                principalAmount = principal; interestAmount = interest; totalAmount = roundToCents(principal + interest)
            }
        }
        val totalInterest = roundToCents(items.sumOf { it.interestAmount })
        val total = roundToCents(amount + totalInterest)
        val early = if (p.allowEarlyPayment && days >= 2) {
            val daysEarly = days / 2
            val saved = roundToCents(min(totalInterest - p.interestFeeFlat, amount * daily / 100 * daysEarly)).coerceAtLeast(0.0)
            linkedMapOf<String, Any>("daysEarly" to daysEarly, "discountPercentage" to roundToCents(if (total > 0) saved / total * 100 else 0.0),
                "interestSaved" to saved, "totalPayable" to roundToCents(total - saved), "originalTotal" to total)
        } else null
        return Calculation(amount, roundToCents(amount - totalPf), pfFlat, pfPct, pfPctAmt, totalPf, p.interestFeeFlat, p.interestRate,
            p.interestRatePeriod, roundToCents(daily * 10000) / 10000, totalInterest, amount, total, n, roundToCents(total / n), freq, days,
            p.allowEarlyPayment, early,
            early?.let { "Interest accrues daily: repay ${it["daysEarly"]} days early and save ${kes(it["interestSaved"] as Double)}" },
            items)
    }

    fun checkRange(p: Product, amount: Double, days: Int) {
        if (amount < p.minAmount || amount > p.maxAmount)
            throw HttpError(400, "Amount must be between ${kes(p.minAmount)} and ${kes(p.maxAmount)}")
        val maxDays = p.maxDurationMonths * 30
        if (days < 1 || days > maxDays) throw HttpError(400, "Duration must be between 1 and $maxDays days")
    }

    // ---------- disbursement, loans, payments ----------
    fun appCalc(a: Application, amount: Double = a.approvedAmount ?: a.requestedAmount): Calculation {
        val p = product(a.loanProductId)
        return calculate(p, amount, a.totalDays, a.repaymentFrequency ?: p.repaymentFrequency)
    }

    /** Completes a disbursement: the application becomes DISBURSED, a loan starts and the agent's commission is recorded. */
    fun completeDisbursement(a: Application, d: Disbursement, ref: String) {
        val t = nowIso()
        d.status = "COMPLETED"; d.completedAt = t; d.transactionRef = ref; d.errorMessage = null
        val p = product(a.loanProductId)
        val c = appCalc(a)
        val loan = Loan().apply {
            id = newId(); loanNumber = number("LN"); userId = a.userId; applicationId = a.id; loanProductId = p.id
            principal = c.totalPrincipalOwed; interestRate = p.interestRate; durationMonths = a.durationMonths
            totalAmount = c.totalAmountOwed; totalAmountProjected = c.totalAmountOwed; monthlyPayment = c.scheduledPaymentAmount
            totalInterest = c.totalInterestOwed; processingFee = c.totalProcessingFee; startDate = t
            endDate = iso(now().plus(Duration.ofDays(a.totalDays.toLong()))); createdAt = t; totalLoanDays = a.totalDays
            dailyInterestRate = c.dailyInterestRate; disbursedAmount = c.disbursedAmount; interestFeeFlat = p.interestFeeFlat
            disbursementDate = t; schedule = c.schedule.toMutableList(); allowEarly = p.allowEarlyPayment
        }
        loans[loan.id] = loan
        a.status = "DISBURSED"; a.disbursedAt = t; a.disbursementReference = ref; a.disbursementMethod = d.method
        a.loanId = loan.id; a.updatedAt = t
        val agentUser = a.agentId
        val agent = agentUser?.let { agentOfUser(it) }
        if (agent != null && a.commissionEligible) {
            val cm = Commission().apply {
                id = newId(); agentId = agent.id; loanId = loan.id; userId = a.userId; loanAmount = loan.principal
                commissionRate = agent.commissionRate; commissionAmount = roundToCents(loan.principal * agent.commissionRate / 100); createdAt = t
                status = if (agent.minimumRepaymentPercentage <= 0) "EARNED" else "PENDING"
                if (status == "EARNED") earnedAt = t
            }
            commissions[cm.id] = cm
        }
        log("disbursed ${kes(d.amount)} for ${a.applicationNumber} (${d.method}, ref $ref): loan ${loan.loanNumber}")
    }

    fun balance(l: Loan) = roundToCents(max(0.0, l.totalAmount + l.penaltyAmount - l.amountPaid - l.waived))
    fun daysSince(l: Loan) = max(0L, Duration.between(parseIso(l.disbursementDate) ?: now(), now()).toDays()).toInt()
    fun accrued(l: Loan) = roundToCents(min(l.totalInterest, l.principal * l.dailyInterestRate / 100 * max(1, daysSince(l)) + l.interestFeeFlat))
    fun earlyPayoff(l: Loan) = if (l.status != "ACTIVE") 0.0 else if (!l.allowEarly) balance(l)
        else roundToCents(min(balance(l), max(0.0, l.principal + accrued(l) - l.amountPaid)))

    fun loanJson(l: Loan): JsonObject = tree(l).apply {
        val unpaid = l.schedule.filter { it.remaining > 0.005 }
        val overdue = unpaid.filter { parseIso(it.dueDate)!!.isBefore(now()) }
        val next = unpaid.firstOrNull()
        val bal = balance(l)
        products[l.loanProductId]?.let { add("loanProduct", productJson(it)) }
        users[l.userId]?.let { add("user", userJson(it)) }
        addProperty("amountDue", bal); addProperty("currentBalance", bal)
        addProperty("nextPaymentDate", next?.dueDate ?: l.endDate)
        addProperty("missedPayments", overdue.size)
        addProperty("accruedInterest", accrued(l))
        addProperty("daysSinceDisbursement", daysSince(l))
        addProperty("daysRemaining", max(0L, Duration.between(now(), parseIso(l.endDate)).toDays()))
        addProperty("progressPercentage", if (l.totalAmount > 0) roundToCents(min(100.0, (l.amountPaid + l.waived) / l.totalAmount * 100)) else 0.0)
        addProperty("earlyPayoffAmount", earlyPayoff(l))
        addProperty("isOverdue", overdue.isNotEmpty() && l.status == "ACTIVE")
        addProperty("daysOverdue", overdue.firstOrNull()?.let { Duration.between(parseIso(it.dueDate), now()).toDays() } ?: 0)
        if (next != null && l.status == "ACTIVE") add("nextPaymentBreakdown", JsonObject().apply {
            val interestLeft = roundToCents(max(0.0, next.interestAmount - next.paidAmount))
            addProperty("totalAmount", next.remaining); addProperty("interestPortion", interestLeft)
            addProperty("principalPortion", roundToCents(next.remaining - interestLeft)); addProperty("dueDate", next.dueDate)
        })
    }

    /** Applies a completed payment to the loan: schedule items in order (interest first), then closes the loan when nothing is left. */
    fun applyPayment(l: Loan, pay: Payment) {
        if (l.status != "ACTIVE") throw HttpError(400, "Loan is not active")
        if (pay.amount <= 0) throw HttpError(400, "Amount must be greater than zero")
        val bal = balance(l)
        val payoff = earlyPayoff(l)
        if (pay.amount > bal + 0.005) throw HttpError(400, "Amount exceeds the outstanding balance of ${kes(bal)}")
        val t = nowIso()
        var left = pay.amount
        var interestPart = 0.0
        var principalPart = 0.0
        for (it in l.schedule) {
            if (left <= 0.005) break
            if (it.remaining <= 0.005) continue
            val chunk = min(left, it.remaining)
            val interestLeft = max(0.0, it.interestAmount - it.paidAmount)
            interestPart += min(chunk, interestLeft); principalPart += chunk - min(chunk, interestLeft)
            it.paidAmount = roundToCents(it.paidAmount + chunk); left -= chunk
            if (it.remaining <= 0.005) it.paidAt = t
        }
        l.amountPaid = roundToCents(l.amountPaid + pay.amount)
        pay.status = "COMPLETED"; pay.processedAt = t; pay.completedAt = t
        pay.interestAmount = roundToCents(interestPart); pay.principalAmount = roundToCents(principalPart); pay.penaltyAmount = 0.0
        if (balance(l) > 0.005 && l.allowEarly && pay.amount >= payoff - 0.005) {
            l.waived = balance(l) // early payoff: interest for the days not used is waived
            l.schedule.forEach { if (it.remaining > 0.005) { it.paidAmount = it.totalAmount + it.penaltyAmount; it.paidAt = t } }
        }
        if (balance(l) <= 0.005) {
            l.status = "PAID"; l.paidOffDate = t
            apps[l.applicationId]?.let { it.status = "CLOSED"; it.updatedAt = t }
        }
        commissions.values.filter { it.loanId == l.id && it.status != "CANCELLED" }.forEach { c ->
            c.actualRepaymentAmount = roundToCents(c.actualRepaymentAmount + pay.amount)
            val minPct = agents[c.agentId]?.minimumRepaymentPercentage ?: 70.0
            if (c.status == "PENDING" && (l.status == "PAID" || c.actualRepaymentAmount >= l.totalAmount * minPct / 100)) {
                c.status = "EARNED"; c.earnedAt = t
            }
        }
        log("payment ${pay.paymentNumber} ${kes(pay.amount)} on ${l.loanNumber}; balance ${kes(balance(l))}")
    }

    fun scheduleJson(l: Loan): List<JsonObject> {
        var cumulative = 0.0
        val firstUnpaid = l.schedule.firstOrNull { it.remaining > 0.005 }
        return l.schedule.map { i ->
            cumulative += i.totalAmount
            tree(i).apply {
                addProperty("remainingAmount", i.remaining)
                addProperty("outstandingBalance", roundToCents(max(0.0, l.totalAmount - cumulative)))
                addProperty("status", when {
                    i.remaining <= 0.005 -> "PAID"
                    parseIso(i.dueDate)!!.isBefore(now()) -> "OVERDUE"
                    i === firstUnpaid -> "DUE"
                    else -> "UPCOMING"
                })
            }
        }
    }

    // ---------- files ----------
    fun serveFile(key: String): Resp {
        val f = files[key] ?: throw HttpError(404, "File not found")
        return Resp(200, null, f.first, f.second)
    }
    fun mimeOf(part: Part): String {
        val ext = part.fileName?.substringAfterLast('.', "")?.lowercase() ?: ""
        return part.contentType?.takeIf { it.isNotBlank() && it != "application/octet-stream" } ?: when (ext) {
            "jpg", "jpeg" -> "image/jpeg"; "png" -> "image/png"; "webp" -> "image/webp"; "pdf" -> "application/pdf"
            else -> "application/octet-stream"
        }
    }
    /** Reads the "file" part, checks it and stores its bytes under a new key in [dir]. */
    fun storeUpload(q: Req, dir: String, type: String): Triple<String, Part, String> {
        val part = q.parts().firstOrNull { it.name == "file" } ?: throw HttpError(400, "No file uploaded (multipart part 'file')")
        if (part.bytes.isEmpty()) throw HttpError(400, "Uploaded file is empty")
        if (part.bytes.size > 5 * 1024 * 1024) throw HttpError(413, "File too large (max 5 MB)")
        val mime = mimeOf(part)
        val ext = when (mime) { "image/jpeg" -> "jpg"; "image/png" -> "png"; "image/webp" -> "webp"; "application/pdf" -> "pdf"; else -> "bin" }
        val key = "uploads/$dir/${type}_${now().toEpochMilli()}_${randomToken(4)}.$ext"
        files[key] = mime to part.bytes
        return Triple(key, part, mime)
    }
    /** Storage key from a key or from a full file URL (its path without the leading slash). */
    fun keyOf(keyOrUrl: String): String =
        if (keyOrUrl.startsWith("http://") || keyOrUrl.startsWith("https://")) java.net.URI(keyOrUrl).path.trimStart('/') else keyOrUrl.trimStart('/')
}
