// Replacement of the app's backend, for local runs and tests: loans, repayments and schedules.
package backend

fun Api.paymentRoutes() {
    fun visibleLoan(q: Req, id: String?): Pair<User, Loan> {
        val u = user(q)
        val l = s.loan(id?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "loanId is required"))
        val agentOk = u.role == "AGENT" && s.apps[l.applicationId]?.agentId == u.id
        if (l.userId != u.id && u.role != "ADMIN" && !agentOk) throw HttpError(403, "You do not have access to this loan")
        return u to l
    }
    fun paymentJson(p: Payment) = s.tree(p)

    r.get("loans/my-loans") { q ->
        val u = user(q)
        val list = s.loans.values.filter { it.userId == u.id }.sortedByDescending { it.createdAt }.map { s.loanJson(it) }
        ok("loans" to list, "total" to list.size)
    }
    r.get("loans/stats") { q ->
        admin(q)
        val all = s.loans.values
        ok("stats" to linkedMapOf("totalLoans" to all.size, "activeLoans" to all.count { it.status == "ACTIVE" },
            "totalDisbursed" to roundToCents(all.sumOf { it.disbursedAmount }), "totalRepaid" to roundToCents(all.sumOf { it.amountPaid }),
            "totalOutstanding" to roundToCents(all.filter { it.status == "ACTIVE" }.sumOf { s.balance(it) }),
            "defaultRate" to if (all.isEmpty()) 0.0 else roundToCents(all.count { it.status == "DEFAULTED" } * 100.0 / all.size)))
    }
    r.get("loans/by-application/{applicationId}") { q ->
        val a = visibleApp(q, q.p("applicationId")).second
        val l = a.loanId?.let { s.loans[it] } ?: throw HttpError(404, "Loan not found")
        ok("loan" to s.loanJson(l))
    }
    r.get("loans/{id}") { q -> ok("loan" to s.loanJson(visibleLoan(q, q.p("id")).second)) }

    r.post("payments/initiate") { q ->
        val (u, l) = visibleLoan(q, q.str("loanId"))
        if (l.userId != u.id) throw HttpError(403, "You can only pay your own loan")
        val amount = q.dbl("amount") ?: throw HttpError(400, "Amount is required")
        val phone = normPhone(q.str("phoneNumber")?.takeIf { it.isNotBlank() } ?: u.phoneNumber)
        if (!Regex("^\\+254[17]\\d{8}$").matches(phone)) throw HttpError(400, "A valid M-Pesa phone number is required")
        val p = Payment().apply {
            id = s.newId(); paymentNumber = s.number("PAY"); loanId = l.id; userId = u.id; this.amount = amount; method = "MPESA"
            // The checkout request id and the external reference are built here from random
            // tokens, not returned by M-Pesa, so the phone gets no STK prompt. The real M-Pesa STK
            // push answers with its own checkout request id and reports the outcome later, so a
            // real payment can stay pending or fail after this call.
            createdAt = s.nowIso(); mpesaPhoneNumber = phone; notes = q.str("notes"); checkoutRequestId = "ws_CO_" + s.randomToken(10)
            externalReference = "MP" + s.randomToken(6).uppercase()
        }
        s.applyPayment(l, p) // the simulated STK push is confirmed at once
        s.payments[p.id] = p
        ok("message" to "Payment of ${kes(amount)} received from $phone", "paymentId" to p.id, "checkoutRequestId" to p.checkoutRequestId)
    }
    r.get("payments/status/{paymentId}") { q ->
        val p = s.payments[q.p("paymentId")] ?: throw HttpError(404, "Payment not found")
        visibleLoan(q, p.loanId)
        ok("status" to p.status, "message" to when (p.status) { "COMPLETED" -> "Payment completed"; "FAILED" -> p.errorMessage; else -> "Payment is ${p.status.lowercase()}" })
    }
    r.post("payments/record") { q ->
        admin(q)
        val l = s.loan(q.need("loanId", "Loan id"))
        val amount = q.dbl("amount") ?: throw HttpError(400, "Amount is required")
        val method = q.need("method", "Payment method").uppercase()
        val ref = q.str("reference")?.trim()?.takeIf { it.isNotEmpty() }
        if (ref != null && s.payments.values.any { it.externalReference.equals(ref, true) }) throw HttpError(409, "Payment reference $ref was already recorded")
        val p = Payment().apply {
            id = s.newId(); paymentNumber = s.number("PAY"); loanId = l.id; userId = l.userId; this.amount = amount; this.method = method
            createdAt = s.nowIso(); externalReference = ref; notes = q.str("notes")
        }
        s.applyPayment(l, p)
        s.payments[p.id] = p
        ok("message" to "Payment recorded", "payment" to paymentJson(p))
    }
    fun list(l: Loan): Map<String, Any?> {
        val ps = s.payments.values.filter { it.loanId == l.id }.sortedByDescending { it.createdAt }.map { paymentJson(it) }
        return ok("payments" to ps, "total" to ps.size)
    }
    r.get("payments/my") { q -> val (u, l) = visibleLoan(q, q.query["loanId"]); if (l.userId != u.id && u.role != "ADMIN") throw HttpError(403, "Not your loan"); list(l) }
    r.get("payments") { q -> admin(q); list(s.loan(q.query["loanId"]?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "loanId is required"))) }
    r.get("payments/schedule/{loanId}") { q -> ok("schedule" to s.scheduleJson(visibleLoan(q, q.p("loanId")).second)) }
}
