// Replacement of the app's backend, for local runs and tests: referral codes, agents and commissions.
package backend

val AGENT_STATES = setOf("ACTIVE", "INACTIVE", "SUSPENDED", "PENDING_VERIFICATION")
val COMMISSION_STATES = setOf("PENDING", "EARNED", "PAID", "CANCELLED", "DISPUTED")
private val AGENT_PROFILE_KEYS = listOf("paymentMethod", "mpesaNumber", "bankName", "accountNumber", "accountName", "businessName", "county", "town")

/** The calling agent and their profile; 403 for any other role. */
fun Api.agent(q: Req): Pair<User, Agent> {
    val u = user(q)
    val a = s.agentOfUser(u.id)?.takeIf { u.role == "AGENT" } ?: throw HttpError(403, "You don't have agent permissions")
    return u to a
}

fun Api.referralRoutes() {
    fun newCode(): String {
        var n = s.agents.size + 1
        while (s.agentByCode(String.format("AGT%03d", n)) != null) n++
        return String.format("AGT%03d", n)
    }
    fun newAgent(u: User, q: Req, status: String): Agent {
        val t = s.nowIso()
        val rate = q.dbl("commissionRate") ?: 2.5
        val minPct = q.dbl("minimumRepaymentPercentage") ?: 70.0
        if (rate <= 0 || rate > 100) throw HttpError(400, "Commission rate must be between 0 and 100")
        if (minPct < 0 || minPct > 100) throw HttpError(400, "Minimum repayment percentage must be between 0 and 100")
        val a = Agent().apply {
            id = s.newId(); userId = u.id; referralCode = newCode(); this.status = status; commissionRate = rate; minimumRepaymentPercentage = minPct
            businessName = q.str("businessName"); county = q.str("county"); town = q.str("town"); createdAt = t; updatedAt = t
        }
        s.agents[a.id] = a
        u.role = "AGENT"; u.updatedAt = t
        s.log("agent ${u.email} created with referral code ${a.referralCode} ($status)")
        return a
    }
    fun adminAgent(q: Req): Agent { admin(q); return s.agentByIdOrUser(q.p("agentId")) ?: throw HttpError(404, "Agent profile not found") }
    fun profile(a: Agent) = ok("profile" to s.agentJson(a))
    fun setStatus(a: Agent, st: String) { a.status = st; a.updatedAt = s.nowIso(); s.log("agent ${a.referralCode} is now $st") }
    fun referredApp(agentUser: User, agent: Agent, appId: String): Application {
        val a = s.app(appId)
        val referred = s.referralOfUser(a.userId)?.agentId == agent.id
        if (a.agentId != agentUser.id && !referred) throw HttpError(403, "This application is not one of your referrals")
        return a
    }

    r.post("referrals/validate-code") { q ->
        val a = s.agentByCode(q.str("referralCode"))?.takeIf { it.status == "ACTIVE" }
            ?: return@post Resp(404, linkedMapOf("success" to false, "valid" to false, "message" to "Invalid or inactive referral code"))
        val u = s.users[a.userId]
        ok("valid" to true, "agent" to linkedMapOf("id" to a.id, "name" to (u?.fullName ?: ""), "businessName" to a.businessName, "county" to a.county))
    }
    r.post("referrals/create") { q ->
        val u = user(q)
        val a = s.agentByCode(q.str("referralCode"))?.takeIf { it.status == "ACTIVE" } ?: throw HttpError(404, "Invalid or inactive referral code")
        if (s.referralOfUser(u.id) != null) throw HttpError(409, "You already have an active referral")
        if (a.userId == u.id) throw HttpError(400, "You cannot use your own referral code")
        linkReferral(u, a.referralCode, q.json.get("metadata"))
        Resp(201, ok("message" to "Referral recorded with agent ${a.referralCode}"))
    }
    r.get("referrals/dashboard") { q ->
        val (_, a) = agent(q)
        val recent = s.referrals.values.filter { it.agentId == a.id }.sortedByDescending { it.createdAt }.take(10).map { s.referralJson(it) }
        ok("dashboard" to linkedMapOf("profile" to s.agentJson(a), "metrics" to s.agentStats(a), "recentReferrals" to recent))
    }
    r.get("referrals/my-profile") { q -> profile(agent(q).second) }
    r.put("referrals/my-profile") { q ->
        val (_, a) = agent(q)
        if (q.has("commissionRate") || q.has("minimumRepaymentPercentage")) throw HttpError(403, "Only an admin can change commission terms")
        patch(a, q, AGENT_PROFILE_KEYS, blankToNull = true); a.updatedAt = s.nowIso()
        profile(a)
    }
    r.get("referrals/my-referrals") { q ->
        val (_, a) = agent(q)
        val st = q.query["status"]?.uppercase()?.takeIf { it.isNotBlank() }
        val list = s.referrals.values.filter { it.agentId == a.id && (st == null || s.referralStatus(it) == st) }
            .sortedByDescending { it.createdAt }.map { s.referralJson(it) }
        ok("referrals" to list, "total" to list.size)
    }
    r.get("referrals/my-commissions") { q ->
        val (_, a) = agent(q)
        val st = q.query["status"]?.uppercase()?.takeIf { it.isNotBlank() }
        if (st != null && st !in COMMISSION_STATES) throw HttpError(400, "Invalid commission status $st")
        val list = s.commissions.values.filter { it.agentId == a.id && (st == null || it.status == st) }.sortedByDescending { it.createdAt }.map { s.commissionJson(it) }
        ok("commissions" to list, "total" to list.size)
    }
    r.get("referrals/commission-summary") { q ->
        val (_, a) = agent(q)
        val cs = s.commissions.values.filter { it.agentId == a.id }
        val m = s.agentStats(a)
        val earned = m["totalCommissionEarned"] as Double; val paid = m["commissionPaid"] as Double
        ok("summary" to linkedMapOf("totalEarned" to earned, "totalPaid" to paid, "pending" to m["pendingCommission"], "balance" to roundToCents(earned - paid),
            "breakdown" to cs.groupBy { it.status }.map { (k, v) -> linkedMapOf("status" to k, "count" to v.size, "total" to roundToCents(v.sumOf { it.commissionAmount })) }))
    }
    r.get("referrals/referrals/{userId}/loans") { q ->
        val (_, a) = agent(q)
        val ref = s.referrals[q.p("userId")] ?: s.referralOfUser(q.p("userId"))
        if (ref == null || ref.agentId != a.id) throw HttpError(404, "Referral not found")
        val list = s.apps.values.filter { it.userId == ref.userId }.sortedByDescending { it.createdAt }.map { s.appJson(it) }
        ok("applications" to list, "total" to list.size)
    }
    r.get("loan-applications/referral/{userId}/{applicationId}") { q ->
        val (u, a) = agent(q)
        ok("application" to s.appJson(referredApp(u, a, q.p("applicationId"))))
    }
    r.put("referrals/applications/{applicationId}/review") { q ->
        val (u, ag) = agent(q)
        val a = referredApp(u, ag, q.p("applicationId"))
        if (a.agentId != u.id) throw HttpError(403, "This application is not assigned to you")
        if (a.status !in setOf("SUBMITTED", "AGENT_REVIEW")) throw HttpError(400, "Application cannot be reviewed at this stage (${a.status})")
        val d = decisionOf(q.str("decision"))
        val score = q.int("riskScore")
        if (score != null && score !in 0..100) throw HttpError(400, "Risk score must be between 0 and 100")
        val t = s.nowIso()
        a.agentReviewStatus = d; a.status = if (d == "APPROVED") "AGENT_APPROVED" else "AGENT_REJECTED"
        a.agentReviewNotes = q.str("reviewNotes"); a.agentRiskScore = score; a.agentRiskCategory = q.str("riskCategory")
        a.agentRecommendations = q.json.get("recommendations")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }
        a.agentReviewedAt = t; a.updatedAt = t
        ok("application" to s.appJson(a), "message" to "Review recorded")
    }
    r.get("referrals/user/{userId}") { q ->
        val u = user(q)
        val target = s.users[q.p("userId")] ?: throw HttpError(404, "User not found")
        val related = s.referralOfUser(target.id)?.let { s.agents[it.agentId]?.userId == u.id } == true ||
            s.agentOfUser(target.id)?.let { ag -> s.referralOfUser(u.id)?.agentId == ag.id } == true
        if (u.role != "ADMIN" && u.id != target.id && !related) throw HttpError(403, "You do not have access to this user")
        ok("user" to s.userJson(target))
    }

    // ---------- admin ----------
    r.post("referrals/agents") { q ->
        admin(q)
        val email = q.need("email", "Email").lowercase(); val phone = normPhone(q.need("phoneNumber", "Phone number"))
        val first = q.need("firstName", "First name"); val last = q.need("lastName", "Last name")
        val pw = q.str("password"); checkPassword(pw)
        if (s.userByEmail(email) != null) throw HttpError(409, "Email already exists")
        if (s.userByPhone(phone) != null) throw HttpError(409, "Phone number already exists")
        val t = s.nowIso()
        val u = User().apply { id = s.newId(); firstName = first; lastName = last; this.email = email; phoneNumber = phone; createdAt = t; updatedAt = t }
        s.users[u.id] = u; s.passwords[u.id] = s.hash(pw!!)
        val a = newAgent(u, q, "PENDING_VERIFICATION")
        Resp(201, ok("message" to "Agent created", "agent" to s.agentJson(a)))
    }
    r.get("referrals/agents") { q ->
        admin(q)
        val st = q.query["status"]?.uppercase()?.takeIf { it.isNotBlank() }
        if (st != null && st !in AGENT_STATES) throw HttpError(400, "Invalid agent status $st")
        val list = s.agents.values.filter { st == null || it.status == st }.sortedByDescending { it.createdAt }.map { s.agentJson(it) }
        ok("agents" to list, "total" to list.size)
    }
    r.get("referrals/agents/{agentId}") { q -> profile(adminAgent(q)) }
    r.get("referrals/agents/{agentId}/statistics") { q ->
        val a = adminAgent(q)
        ok("statistics" to linkedMapOf("profile" to s.agentJson(a), "metrics" to s.agentStats(a)))
    }
    r.put("referrals/agents/{agentId}/verify") { q ->
        val a = adminAgent(q)
        if (a.status != "PENDING_VERIFICATION") throw HttpError(400, "Agent is not pending verification (${a.status})")
        setStatus(a, "ACTIVE"); profile(a)
    }
    r.put("referrals/agents/{agentId}/suspend") { q ->
        val a = adminAgent(q)
        val reason = q.need("reason", "Suspension reason")
        if (a.status !in setOf("ACTIVE", "PENDING_VERIFICATION")) throw HttpError(400, "Agent cannot be suspended (${a.status})")
        setStatus(a, "SUSPENDED"); s.log("suspension reason: $reason"); profile(a)
    }
    r.put("referrals/agents/{agentId}/reactivate") { q ->
        val a = adminAgent(q)
        if (a.status !in setOf("SUSPENDED", "INACTIVE")) throw HttpError(400, "Agent is not suspended or inactive (${a.status})")
        setStatus(a, "ACTIVE"); profile(a)
    }
    r.put("referrals/agents/{agentId}/deactivate") { q ->
        val a = adminAgent(q)
        if (a.status == "INACTIVE") throw HttpError(400, "Agent is already inactive")
        setStatus(a, "INACTIVE"); ok("message" to "Agent deactivated")
    }
    r.put("referrals/agents/{agentId}/commission-rate") { q ->
        val a = adminAgent(q)
        val rate = q.dbl("commissionRate") ?: throw HttpError(400, "Commission rate is required")
        if (rate <= 0 || rate > 100) throw HttpError(400, "Commission rate must be between 0 and 100")
        a.commissionRate = rate; a.updatedAt = s.nowIso(); profile(a)
    }
    r.put("referrals/agents/promote/{userId}") { q ->
        admin(q)
        val u = s.users[q.p("userId")] ?: throw HttpError(404, "User not found")
        if (u.role == "AGENT" || s.agentOfUser(u.id) != null) throw HttpError(409, "User is already an agent")
        if (u.role == "ADMIN") throw HttpError(400, "An admin cannot be promoted to agent")
        profile(newAgent(u, q, "ACTIVE"))
    }
    r.get("referrals/admin/unpaid-commissions") { q ->
        admin(q)
        val agentId = q.query["agentId"]?.takeIf { it.isNotBlank() }?.let { (s.agentByIdOrUser(it) ?: throw HttpError(404, "Agent profile not found")).id }
        val list = s.commissions.values.filter { it.status in setOf("EARNED", "PENDING") && (agentId == null || it.agentId == agentId) }
            .sortedBy { it.createdAt }
        ok("commissions" to list.map { s.commissionJson(it) }, "total" to list.size, "totalAmount" to roundToCents(list.sumOf { it.commissionAmount }))
    }
    r.put("referrals/admin/commissions/{commissionId}/pay") { q ->
        admin(q)
        val c = s.commissions[q.p("commissionId")] ?: throw HttpError(404, "Commission not found")
        when (c.status) {
            "PAID" -> throw HttpError(400, "Commission is already paid")
            "PENDING" -> throw HttpError(400, "Commission is not earned yet: the loan must be repaid to the agent's minimum first")
            "EARNED" -> {}
            else -> throw HttpError(400, "Commission cannot be paid (${c.status})")
        }
        c.paymentReference = q.need("paymentReference", "Payment reference"); c.paymentMethod = q.str("paymentMethod") ?: "M-PESA"
        c.status = "PAID"; c.paidAt = s.nowIso()
        ok("message" to "Commission paid", "commission" to s.commissionJson(c))
    }
}
