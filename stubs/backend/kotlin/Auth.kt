// Replacement of the app's backend, for local runs and tests: accounts, tokens, email OTP and password reset.
package backend

import com.google.gson.JsonParser
import java.time.Duration
import java.time.LocalDate
import java.util.Base64

/** The caller behind the bearer token; 401 when it is missing, unknown or expired. */
fun Api.user(q: Req): User = q.bearer?.let { s.userByAccess(it) } ?: throw HttpError(401, "Unauthorized: invalid or expired token")
fun Api.admin(q: Req): User = user(q).also { if (it.role != "ADMIN") throw HttpError(403, "Access denied. Admin role required.") }

private val PROFILE_KEYS = listOf("firstName", "lastName", "nationalId", "dateOfBirth", "gender", "address", "city", "county",
    "monthlyIncome", "employmentStatus", "employer", "occupation", "nextOfKinName", "nextOfKinPhone", "nextOfKinRelationship",
    "bankName", "accountNumber", "accountName")
private const val OTP_MINUTES = 10L
private const val RESET_MINUTES = 15L
private const val MAX_ATTEMPTS = 5

/**
 * Sets the fields of [target] named by [keys] that the body carries; a missing key or a JSON null
 * leaves the field unchanged, and with [blankToNull] an empty string clears it.
 */
fun patch(target: Any, q: Req, keys: List<String>, blankToNull: Boolean = false) {
    for (k in keys) {
        val v = q.json.get(k)?.takeUnless { it.isJsonNull } ?: continue
        val f = target.javaClass.getDeclaredField(k).apply { isAccessible = true }
        val value: Any? = try { gson.fromJson<Any>(v, f.genericType) } catch (e: Exception) {
            throw HttpError(422, "Invalid value for $k", mapOf(k to "Invalid value"))
        }
        f.set(target, if (blankToNull && value is String && value.isBlank()) null else value)
    }
}

fun Api.authResponse(u: User, message: String): MutableMap<String, Any?> {
    u.lastLoginAt = s.nowIso()
    val (access, refresh) = s.issueTokens(u)
    return ok("message" to message, "accessToken" to access, "refreshToken" to refresh, "user" to s.userJson(u),
        "profileCompleted" to u.phoneNumber.isNotBlank())
}

/** Links [u] to the agent owning [code] when the code belongs to an ACTIVE agent. */
fun Api.linkReferral(u: User, code: String?, metadata: com.google.gson.JsonElement? = null): Referral? {
    val agent = s.agentByCode(code)?.takeIf { it.status == "ACTIVE" && it.userId != u.id } ?: return null
    val t = s.nowIso()
    val r = Referral().apply { id = s.newId(); agentId = agent.id; userId = u.id; referralCode = agent.referralCode; createdAt = t; updatedAt = t; this.metadata = metadata }
    s.referrals[r.id] = r
    u.usedReferralCode = agent.referralCode; u.referredBy = agent.userId
    return r
}

fun Api.checkPassword(pw: String?, key: String = "password") {
    if (pw == null || pw.length < 6) throw HttpError(422, "Weak password: use at least 6 characters", mapOf(key to "Weak password: use at least 6 characters"))
}

fun Api.authRoutes() {
    r.post("auth/register") { q ->
        val email = q.need("email", "Email").lowercase()
        val phone = normPhone(q.need("phoneNumber", "Phone number"))
        val first = q.need("firstName", "First name"); val last = q.need("lastName", "Last name")
        val pw = q.str("password"); checkPassword(pw)
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) throw HttpError(422, "Invalid email address", mapOf("email" to "Invalid email address"))
        if (s.userByEmail(email) != null) throw HttpError(409, "Email already exists")
        if (s.userByPhone(phone) != null) throw HttpError(409, "Phone number already exists")
        val t = s.nowIso()
        val u = User().apply { id = s.newId(); firstName = first; lastName = last; this.email = email; phoneNumber = phone; createdAt = t; updatedAt = t }
        s.users[u.id] = u; s.passwords[u.id] = s.hash(pw!!)
        linkReferral(u, q.str("referralCode"))
        s.log("registered ${u.email} (${u.id})")
        Resp(201, authResponse(u, "Registration successful. Please verify your email."))
    }
    r.post("auth/login") { q ->
        val id = q.str("emailOrPhone")?.trim() ?: ""
        val u = if ("@" in id) s.userByEmail(id) else s.userByPhone(id)
        if (u == null || !s.checkPassword(u.id, q.str("password") ?: "")) throw HttpError(401, "Invalid credentials")
        if (u.status != "ACTIVE") throw HttpError(403, "Account is ${u.status.lowercase()}")
        authResponse(u, "Login successful")
    }
    r.post("auth/google") { q ->
        val claims = try {
            val payload = q.need("idToken", "ID token").split(".")[1]
            JsonParser.parseString(String(Base64.getUrlDecoder().decode(payload.trimEnd('=')), Charsets.UTF_8)).asJsonObject
        } catch (e: HttpError) { throw e } catch (e: Exception) { throw HttpError(400, "Invalid Google ID token") }
        fun c(k: String) = claims.get(k)?.takeUnless { it.isJsonNull }?.asString?.trim()
        val email = c("email")?.lowercase()?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "Google ID token has no email")
        var u = s.userByEmail(email)
        val created = u == null
        if (u == null) {
            val t = s.nowIso()
            val name = c("name") ?: ""
            u = User().apply {
                id = s.newId(); this.email = email; authProvider = "GOOGLE"; googleId = c("sub"); createdAt = t; updatedAt = t
                firstName = c("given_name") ?: name.substringBefore(" "); lastName = c("family_name") ?: name.substringAfter(" ", "")
                emailVerified = claims.get("email_verified")?.asString?.toBooleanStrictOrNull() ?: true
            }
            s.users[u.id] = u
            linkReferral(u, q.str("referralCode"))
            s.log("google sign-up ${u.email} (${u.id})")
        }
        if (u.status != "ACTIVE") throw HttpError(403, "Account is ${u.status.lowercase()}")
        authResponse(u, if (created) "Account created with Google" else "Login successful")
    }
    r.get("auth/profile") { q -> ok("user" to s.userJson(user(q))) }
    r.put("auth/profile") { q ->
        val u = user(q)
        q.str("dateOfBirth")?.takeIf { it.isNotBlank() }?.let {
            try { LocalDate.parse(it) } catch (e: Exception) { throw HttpError(422, "Date of birth must be yyyy-MM-dd", mapOf("dateOfBirth" to "Use yyyy-MM-dd")) }
        }
        q.str("nationalId")?.trim()?.takeIf { it.isNotEmpty() }?.let { nid ->
            if (s.users.values.any { it.id != u.id && it.nationalId == nid }) throw HttpError(409, "National ID already in use")
        }
        val first = u.firstName; val last = u.lastName
        patch(u, q, PROFILE_KEYS, blankToNull = true)
        if (u.firstName.isNullOrBlank()) u.firstName = first
        if (u.lastName.isNullOrBlank()) u.lastName = last
        u.updatedAt = s.nowIso()
        ok("message" to "Profile updated", "user" to s.userJson(u))
    }
    r.post("auth/complete-profile") { q ->
        val u = user(q)
        val phone = normPhone(q.need("phoneNumber", "Phone number"))
        if (!Regex("^\\+254[17]\\d{8}$").matches(phone)) throw HttpError(422, "Invalid phone number", mapOf("phoneNumber" to "Invalid phone number"))
        if (s.users.values.any { it.id != u.id && it.phoneNumber == phone }) throw HttpError(409, "Phone number already exists")
        q.str("nationalId")?.trim()?.takeIf { it.isNotEmpty() }?.let { nid ->
            if (s.users.values.any { it.id != u.id && it.nationalId == nid }) throw HttpError(409, "National ID already in use")
            u.nationalId = nid
        }
        u.phoneNumber = phone; u.updatedAt = s.nowIso()
        val (access, refresh) = s.issueTokens(u)
        ok("message" to "Profile completed", "accessToken" to access, "refreshToken" to refresh, "user" to s.userJson(u))
    }
    r.post("auth/refresh-token") { q ->
        val rt = q.str("refreshToken") ?: throw HttpError(401, "Refresh token required")
        val tok = s.tokens[rt]?.takeIf { it.refresh && it.expires.isAfter(s.now()) } ?: throw HttpError(401, "Invalid or expired refresh token")
        val u = s.users[tok.userId] ?: throw HttpError(401, "Invalid or expired refresh token")
        s.tokens.remove(rt)
        q.bearer?.let { s.tokens.remove(it) }
        val (access, refresh) = s.issueTokens(u)
        ok("accessToken" to access, "refreshToken" to refresh)
    }
    r.post("auth/logout") { q ->
        val u = user(q)
        s.revokeUserTokens(u.id, refreshOnly = true)
        s.tokens.remove(q.bearer)
        ok("message" to "Logged out")
    }
    r.put("auth/change-password") { q ->
        val u = user(q)
        if (!s.checkPassword(u.id, q.str("currentPassword") ?: "")) throw HttpError(401, "Current password is incorrect")
        val pw = q.str("newPassword"); checkPassword(pw, "newPassword")
        s.passwords[u.id] = s.hash(pw!!)
        s.revokeUserTokens(u.id, refreshOnly = true)
        ok("message" to "Password changed")
    }
    r.get("users/search") { q ->
        admin(q)
        val term = (q.query["query"] ?: q.query["q"] ?: "").trim().lowercase()
        if (term.length < 2) throw HttpError(400, "Search query must be at least 2 characters")
        val found = s.users.values.filter { u ->
            listOf(u.fullName, u.email, u.phoneNumber, u.nationalId ?: "").any { it.lowercase().contains(term) } ||
                normPhone(term).let { it.length > 4 && u.phoneNumber.contains(it) }
        }.map { s.userJson(it) }
        ok("users" to found, "count" to found.size)
    }

    // ---------- email (and phone) verification ----------
    fun sendCode(map: MutableMap<String, Code>, u: User, what: String, to: String): Code {
        val c = Code(s.sixDigits(), s.now().plus(Duration.ofMinutes(OTP_MINUTES)), s.now())
        map[u.id] = c
        s.log("$what code for $to: ${c.code} (expires in $OTP_MINUTES min)")
        return c
    }
    fun verifyCode(map: MutableMap<String, Code>, u: User, code: String?) {
        val c = map[u.id] ?: throw HttpError(400, "No OTP requested. Please request a new code")
        if (s.now().isAfter(c.expires)) { map.remove(u.id); throw HttpError(400, "OTP expired. Please request a new code") }
        if (c.code != code?.trim()) {
            c.attempts++
            val left = MAX_ATTEMPTS - c.attempts
            if (left <= 0) { map.remove(u.id); throw HttpError(400, "Invalid OTP. No attempts remaining, please request a new code") }
            throw HttpError(400, "Invalid OTP. $left attempt${if (left == 1) "" else "s"} remaining")
        }
        map.remove(u.id)
    }
    r.post("verification/email/send-otp") { q ->
        val u = user(q)
        q.str("email")?.trim()?.lowercase()?.takeIf { it.isNotEmpty() && it != u.email }?.let { throw HttpError(400, "Email does not match your account") }
        if (u.emailVerified) return@post ok("message" to "Email already verified", "expiresIn" to 0, "email" to u.email)
        sendCode(s.emailOtps, u, "email verification", u.email)
        ok("message" to "Verification code sent to ${u.email}", "expiresIn" to OTP_MINUTES * 60, "email" to u.email)
    }
    r.post("verification/email/resend-otp") { q ->
        val u = user(q)
        if (u.emailVerified) return@post ok("message" to "Email already verified", "expiresIn" to 0, "email" to u.email)
        s.emailOtps[u.id]?.let { val wait = 60 - Duration.between(it.sentAt, s.now()).seconds; if (wait > 0) throw HttpError(429, "Too many requests. Try again in $wait seconds") }
        sendCode(s.emailOtps, u, "email verification", u.email)
        ok("message" to "A new code was sent to ${u.email}", "expiresIn" to OTP_MINUTES * 60, "email" to u.email)
    }
    r.post("verification/email/verify-otp") { q ->
        val u = user(q)
        if (!u.emailVerified) { verifyCode(s.emailOtps, u, q.str("code")); u.emailVerified = true; u.updatedAt = s.nowIso() }
        ok("message" to "Email verified", "emailVerified" to true)
    }
    r.post("verification/phone/send-otp") { q ->
        val u = user(q)
        if (u.phoneNumber.isBlank()) throw HttpError(400, "No phone number on your account")
        sendCode(s.phoneOtps, u, "phone verification", u.phoneNumber)
        ok("message" to "Verification code sent to ${u.phoneNumber}", "expiresIn" to OTP_MINUTES * 60, "email" to u.phoneNumber)
    }
    r.post("verification/phone/verify-otp") { q ->
        val u = user(q)
        if (!u.phoneVerified) { verifyCode(s.phoneOtps, u, q.str("code")); u.phoneVerified = true; u.updatedAt = s.nowIso() }
        ok("message" to "Phone verified", "emailVerified" to u.emailVerified, "phoneVerified" to true)
    }
    r.get("verification/status") { q ->
        val u = user(q)
        ok("phoneNumber" to u.phoneNumber.ifBlank { null }, "phoneVerified" to u.phoneVerified, "emailVerified" to u.emailVerified)
    }

    // ---------- password reset ----------
    fun resetCode(q: Req, email: String): Code {
        val c = s.resetCodes[email] ?: throw HttpError(400, "Invalid code")
        if (s.now().isAfter(c.expires)) throw HttpError(400, "Code expired")
        if (c.attempts >= MAX_ATTEMPTS) throw HttpError(400, "Invalid code: too many attempts, request a new code")
        val given = (q.str("code") ?: q.str("resetCode"))?.trim()
        if (c.code != given) { c.attempts++; throw HttpError(400, "Invalid code") }
        return c
    }
    r.post("auth/forgot-password") { q ->
        val email = q.need("email", "Email").lowercase()
        val u = s.userByEmail(email) ?: throw HttpError(404, "User account not found")
        val recent = s.resetRequests.getOrPut(email) { mutableListOf() }.apply { removeIf { it.isBefore(s.now().minus(Duration.ofMinutes(15))) } }
        if (recent.size >= 5) throw HttpError(429, "Too many requests. Try again later")
        recent += s.now()
        val c = Code(s.sixDigits(), s.now().plus(Duration.ofMinutes(RESET_MINUTES)), s.now())
        s.resetCodes[email] = c
        s.log("password reset code for ${u.email}: ${c.code} (expires in $RESET_MINUTES min)")
        val masked = email.substringBefore("@").let { it.take(1) + "***" } + "@" + email.substringAfter("@")
        ok("message" to "Reset code sent to $masked", "expiresIn" to RESET_MINUTES * 60, "email" to masked)
    }
    r.post("auth/verify-reset-code") { q ->
        resetCode(q, q.need("email", "Email").lowercase())
        ok("message" to "Code verified", "verified" to true)
    }
    r.post("auth/reset-password") { q ->
        val email = q.need("email", "Email").lowercase()
        resetCode(q, email)
        val pw = q.str("newPassword"); checkPassword(pw, "newPassword")
        val u = s.userByEmail(email) ?: throw HttpError(404, "User account not found")
        s.passwords[u.id] = s.hash(pw!!)
        s.resetCodes.remove(email)
        s.revokeUserTokens(u.id, refreshOnly = false)
        ok("message" to "Password reset successfully. Please log in.")
    }
}
