// Replacement of the app's backend, for local runs and tests: document uploads, verification and saved guarantors.
package backend

val DOCUMENT_TYPES = setOf("NATIONAL_ID", "PROOF_OF_INCOME", "BANK_STATEMENT", "PAYSLIP", "BUSINESS_REGISTRATION", "TAX_PIN",
    "UTILITY_BILL", "GUARANTOR_ID", "OTHER", "GUARANTOR_ID_FRONT", "GUARANTOR_ID_BACK", "NATIONAL_ID_FRONT", "NATIONAL_ID_BACK")
val USER_DOC_TYPES = setOf("NATIONAL_ID_FRONT", "NATIONAL_ID_BACK", "PROOF_OF_INCOME")
private val VERIFY_STATES = setOf("PENDING", "VERIFIED", "FAILED")

fun docType(t: String?, allowed: Set<String> = DOCUMENT_TYPES): String =
    t?.trim()?.uppercase()?.takeIf { it in allowed } ?: throw HttpError(400, "Invalid document type: $t")

fun Api.documentRoutes() {
    /** Recomputes the application's document verification from its records and the owner's ID documents. */
    fun refreshDocStatus(a: Application) {
        val (missing, failed) = hasRequiredDocs(a)
        val states = s.userDocsOf(a.userId).filter { it.type in REQUIRED_USER_DOCS }.map { it.verificationStatus } + a.documents.map { it.verificationStatus }
        a.documentVerificationStatus = when { failed.isNotEmpty() -> "FAILED"; missing.isEmpty() && states.all { it == "VERIFIED" } -> "VERIFIED"; else -> "PENDING" }
        if (failed.isNotEmpty() && a.status in setOf("SUBMITTED", "UNDER_REVIEW", "DOCUMENTS_VERIFIED")) a.status = "DOCUMENTS_PENDING"
        else if (a.documentVerificationStatus == "VERIFIED" && a.status in setOf("SUBMITTED", "UNDER_REVIEW", "DOCUMENTS_PENDING")) a.status = "DOCUMENTS_VERIFIED"
    }

    r.post("documents/upload") { q ->
        val u = user(q)
        val a = s.app(q.query["applicationId"] ?: throw HttpError(400, "applicationId is required"))
        if (a.userId != u.id && u.role != "ADMIN") throw HttpError(403, "You can only upload documents to your own application")
        if (a.status in setOf("DISBURSED", "CLOSED", "CANCELLED")) throw HttpError(400, "Documents can no longer be changed for this application")
        val type = docType(q.query["documentType"])
        val (key, part, mime) = s.storeUpload(q, "apps/${a.id}", type)
        a.documents.filter { it.type == type }.forEach { s.files.remove(it.key) }
        a.documents.removeIf { it.type == type }
        val d = DocRecord().apply {
            this.type = type; fileName = part.fileName ?: key.substringAfterLast('/'); uploadedAt = s.nowIso(); fileSize = part.bytes.size
            mimeType = mime; this.key = key
        }
        a.documents += d
        if (a.status == "DOCUMENTS_PENDING" && hasRequiredDocs(a).second.isEmpty()) a.status = "SUBMITTED"
        a.updatedAt = s.nowIso()
        ok("message" to "Document uploaded", "document" to linkedMapOf("url" to s.fileUrl(key), "fileName" to d.fileName,
            "fileSize" to d.fileSize, "mimeType" to mime, "key" to key))
    }
    r.get("documents/url") { q ->
        val u = user(q)
        val key = s.keyOf(q.query["key"] ?: throw HttpError(400, "key is required"))
        val appDoc = s.apps.values.firstOrNull { a -> a.documents.any { it.key == key } }
        val userDoc = s.userDocs.values.firstOrNull { it.key == key }
        val ownerId = appDoc?.userId ?: userDoc?.userId ?: throw HttpError(404, "Document not found")
        val allowed = u.role == "ADMIN" || ownerId == u.id || (appDoc != null && appDoc.agentId == u.id) ||
            q.query["applicationId"]?.let { s.apps[it] }?.let { it.userId == ownerId && canSee(u, it) } == true
        if (!allowed) throw HttpError(403, "You do not have access to this document")
        ok("url" to s.signedUrl(key))
    }
    r.delete("documents") { q ->
        val u = user(q)
        val key = s.keyOf(q.query["key"] ?: throw HttpError(400, "key is required"))
        val a = s.app(q.query["applicationId"] ?: throw HttpError(400, "applicationId is required"))
        if (a.userId != u.id && u.role != "ADMIN") throw HttpError(403, "You can only delete your own documents")
        if (!a.documents.removeIf { it.key == key }) throw HttpError(404, "Document not found")
        s.files.remove(key); a.updatedAt = s.nowIso()
        ok("message" to "Document deleted")
    }

    // ---------- admin document verification ----------
    r.post("document-verification/application/{applicationId}/verify") { q ->
        val admin = admin(q); val a = s.app(q.p("applicationId"))
        val type = docType(q.need("documentType", "Document type"))
        val status = q.need("status", "Status").uppercase().takeIf { it in VERIFY_STATES } ?: throw HttpError(400, "Status must be VERIFIED, FAILED or PENDING")
        val t = s.nowIso()
        val rec = a.documents.firstOrNull { it.type == type }
        val urec = if (rec == null) s.userDocsOf(a.userId).firstOrNull { it.type == type } else null
        when {
            rec != null -> { rec.verificationStatus = status; rec.verificationNotes = q.str("notes"); rec.verifiedAt = t; rec.verifiedBy = admin.id }
            urec != null -> { urec.verificationStatus = status; urec.verificationNotes = q.str("notes"); urec.verifiedAt = t; urec.verifiedBy = admin.id; urec.updatedAt = t }
            else -> throw HttpError(404, "Document not found")
        }
        refreshDocStatus(a); a.updatedAt = t
        ok("message" to "Document marked ${status.lowercase()}")
    }
    r.get("document-verification/application/{applicationId}") { q ->
        admin(q); val a = s.app(q.p("applicationId"))
        ok("documents" to a.documents.map { s.docJson(it) })
    }
    r.get("document-verification/application/{applicationId}/document/{documentType}") { q ->
        admin(q); val a = s.app(q.p("applicationId"))
        val type = docType(q.p("documentType"))
        val key = a.documents.firstOrNull { it.type == type }?.key ?: s.userDocsOf(a.userId).firstOrNull { it.type == type }?.key
            ?: throw HttpError(404, "Document not found")
        ok("url" to s.signedUrl(key))
    }

    // ---------- the user's identity documents ----------
    fun missingOf(userId: String) = REQUIRED_USER_DOCS.filter { t -> s.userDocsOf(userId).none { it.type == t } }
    r.post("user-documents/upload") { q ->
        val u = user(q)
        val type = docType(q.query["documentType"], USER_DOC_TYPES)
        val (key, part, mime) = s.storeUpload(q, "users/${u.id}", type)
        val t = s.nowIso()
        s.userDocsOf(u.id).filter { it.type == type }.forEach { s.files.remove(it.key); s.userDocs.remove(it.id) }
        val d = UserDoc().apply {
            id = s.newId(); userId = u.id; this.type = type; fileName = part.fileName ?: key.substringAfterLast('/'); fileSize = part.bytes.size.toLong()
            mimeType = mime; uploadedAt = t; updatedAt = t; this.key = key
        }
        s.userDocs[d.id] = d
        s.apps.values.filter { it.userId == u.id && it.status == "DOCUMENTS_PENDING" && hasRequiredDocs(it).second.isEmpty() }.forEach { it.status = "SUBMITTED" }
        ok("message" to "Document uploaded", "document" to s.userDocJson(d))
    }
    r.get("user-documents/me") { q ->
        val u = user(q)
        ok("documents" to s.userDocsOf(u.id).map { s.userDocJson(it) }, "missing" to missingOf(u.id))
    }
    r.get("user-documents/user/{userId}") { q ->
        admin(q)
        val uid = q.p("userId").also { if (s.users[it] == null) throw HttpError(404, "User not found") }
        ok("documents" to s.userDocsOf(uid).map { s.userDocJson(it) }, "missing" to missingOf(uid))
    }
    r.delete("user-documents/type/{documentType}") { q ->
        val u = user(q)
        val type = docType(q.p("documentType"), USER_DOC_TYPES)
        val docs = s.userDocsOf(u.id).filter { it.type == type }
        if (docs.isEmpty()) throw HttpError(404, "Document not found")
        docs.forEach { s.files.remove(it.key); s.userDocs.remove(it.id) }
        ok("message" to "Document deleted")
    }
    r.post("user-documents/verify/{documentId}") { q ->
        val admin = admin(q)
        val d = s.userDocs[q.p("documentId")] ?: throw HttpError(404, "Document not found")
        val status = q.need("status", "Status").uppercase().takeIf { it in VERIFY_STATES } ?: throw HttpError(400, "Status must be VERIFIED, FAILED or PENDING")
        val t = s.nowIso()
        d.verificationStatus = status; d.verificationNotes = q.str("notes"); d.verifiedBy = admin.id; d.verifiedAt = t; d.updatedAt = t
        s.apps.values.filter { it.userId == d.userId && it.status in OPEN }.forEach { refreshDocStatus(it) }
        ok("message" to "Document marked ${status.lowercase()}")
    }

    // ---------- saved guarantors ----------
    fun own(q: Req): Pair<User, SavedGuarantor> {
        val u = user(q)
        val g = s.guarantors[q.p("id")]?.takeIf { it.userId == u.id } ?: throw HttpError(404, "Guarantor not found")
        return u to g
    }
    fun fill(q: Req, u: User, g: SavedGuarantor) {
        val e = linkedMapOf<String, String>()
        val name = q.str("name")?.trim() ?: ""; val phone = normPhone(q.str("phone")); val nid = q.str("nationalId")?.trim() ?: ""
        if (name.isEmpty()) e["name"] = "Name is required"
        if (phone.isEmpty()) e["phone"] = "Phone is required"
        if (nid.isEmpty()) e["nationalId"] = "National ID is required"
        if (nid.isNotEmpty() && nid == u.nationalId) e["nationalId"] = "You cannot be your own guarantor"
        if (e.isNotEmpty()) throw HttpError(422, e.values.first(), e)
        if (s.guarantors.values.any { it.userId == u.id && it.id != g.id && it.nationalId == nid }) throw HttpError(409, "A guarantor with this national ID is already saved")
        g.name = name; g.phone = phone; g.nationalId = nid; g.relationship = q.str("relationship"); g.address = q.str("address")
        g.email = q.str("email"); g.nickname = q.str("nickname"); g.updatedAt = s.nowIso()
        if (q.bool("isPrimary") == true) setPrimary(u, g)
    }
    r.get("users/guarantors") { q ->
        val u = user(q)
        ok("guarantors" to s.guarantors.values.filter { it.userId == u.id }.sortedWith(compareByDescending<SavedGuarantor> { it.isPrimary }.thenByDescending { it.createdAt }))
    }
    r.post("users/guarantors") { q ->
        val u = user(q)
        val g = SavedGuarantor().apply { id = s.newId(); userId = u.id; createdAt = s.nowIso() }
        fill(q, u, g)
        if (s.guarantors.values.none { it.userId == u.id }) g.isPrimary = true
        s.guarantors[g.id] = g
        Resp(201, ok("guarantor" to g))
    }
    r.put("users/guarantors/{id}") { q -> val (u, g) = own(q); fill(q, u, g); ok("guarantor" to g) }
    r.delete("users/guarantors/{id}") { q -> val (_, g) = own(q); s.guarantors.remove(g.id); ok("message" to "Guarantor deleted") }
    r.put("users/guarantors/{id}/primary") { q -> val (u, g) = own(q); setPrimary(u, g); g.updatedAt = s.nowIso(); ok("guarantor" to g) }
}

private fun Api.setPrimary(u: User, g: SavedGuarantor) {
    s.guarantors.values.filter { it.userId == u.id }.forEach { it.isPrimary = it.id == g.id }
    g.isPrimary = true
}
