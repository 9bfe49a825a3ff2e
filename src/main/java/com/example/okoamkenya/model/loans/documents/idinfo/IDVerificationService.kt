/*
 * Scores an OCR-extracted ID card against an applicant's profile or a guarantor's details, and
 * checks a card's back-side name against its front. The front path weights the ID number at 70%,
 * the name at up to 25% and, for applicants only, date of birth at 5%. An unreadable or mismatched
 * ID number adds a "CRITICAL:"-prefixed error that blocks the match, and the prefix is removed
 * before errors are returned. The back path counts fuzzy name-part matches instead of scoring
 * fields, using the same cleanNameParts and Levenshtein-based stringSimilarity helpers.
 */
package com.example.okoamkenya.model.loans.documents.idinfo

import android.util.Log

class IDVerificationService {

    fun verifyUserID(
        extractedInfo:   ExtractedIDInfo,
        userProfile:     UserProfile,
        isBackSide:      Boolean          = false,
        frontIDInfo:     ExtractedIDInfo? = null
    ): IDVerificationResult {

        // ── BACK SIDE — compare names against the front side ───────────────
        if (isBackSide && frontIDInfo != null)
            // The back path needs both the flag and frontIDInfo; with isBackSide true but no front
            // info, full front verification runs instead.
            return verifyBackAgainstFront(extractedInfo, frontIDInfo)

        // ── FRONT SIDE — full verification ──────────────────────────────────
        val errors = mutableListOf<String>()
        var score  = 0f

        Log.d("IDVerification", "Front — extracted ID: ${extractedInfo.idNumber} | profile ID: ${userProfile.nationalId}")
        Log.d("IDVerification", "Front — extracted name: ${extractedInfo.fullName} | profile name: ${userProfile.fullName}")

        // ID number — 70%
        when {
            // Null checks come first so normaliseID only receives non-null strings; each failure
            // is marked "CRITICAL:" so it blocks the match later.
            extractedInfo.idNumber == null -> {
                errors.add("CRITICAL: Could not read ID number. Retake with a clearer image.")
                Log.e("IDVerification", "ID number not extracted")
            }
            userProfile.nationalId == null -> {
                errors.add("CRITICAL: Your profile has no ID number on record.")
                Log.e("IDVerification", "Profile has no ID number")
            }
            // Case, whitespace and leading zeros are ignored, e.g. "0012 345" and "12345" both
            // normalise to "12345".
            normaliseID(extractedInfo.idNumber) == normaliseID(userProfile.nationalId) -> {
                score += 0.70f
                Log.i("IDVerification", "ID number matches ✓")
            }
            else -> {
                errors.add("CRITICAL: ID number does not match your profile.\nExtracted: ${extractedInfo.idNumber}\nExpected: ${userProfile.nationalId}")
                Log.w("IDVerification", "ID mismatch")
            }
        }

        // Name — up to 25%
        if (extractedInfo.fullName != null && userProfile.fullName != null) {
            // Example: "John Kamau" vs "Kamau John" has two exact pairs, 4 / (2×2) = 1.0, a strong
            // match; "John Kamau" vs "John" gives 2 / 4 = 0.5, a partial match worth 0.15.
            val similarity = nameSimilarity(extractedInfo.fullName, userProfile.fullName)
            Log.d("IDVerification", "Name similarity: $similarity")
            when {
                similarity >= 0.70f -> { score += 0.25f; Log.i("IDVerification", "Name strong match ✓") }
                similarity >= 0.50f -> { score += 0.15f; errors.add("Name partially matches your profile. Our team will verify.") }
                else                -> { score += 0.00f; errors.add("Name on ID (${extractedInfo.fullName}) does not closely match your profile. Our team will verify.") }
            }
        } else {
            // A missing name on either side grants 0.10 with no advisory.
            score += 0.10f
        }

        // DOB — 5%
        if (extractedInfo.dateOfBirth != null && userProfile.dateOfBirth != null) {
            // Dates are compared as raw strings, so the same date in different formats adds
            // nothing, and a mismatch adds no error.
            if (extractedInfo.dateOfBirth == userProfile.dateOfBirth) {
                score += 0.05f
                Log.i("IDVerification", "DOB matches ✓")
            }
        }

        val hasCritical = errors.any { it.startsWith("CRITICAL:") }
        // Only the ID branch adds CRITICAL errors, and a matching ID alone gives exactly 0.70f, so
        // isMatch is true precisely when the ID numbers match; name and DOB only change the score
        // and advisories.
        val isMatch     = !hasCritical && score >= 0.70f
        Log.i("IDVerification", "Front — score: $score | critical: $hasCritical | match: $isMatch")

        // Non-critical advisories are returned even when isMatch is true.
        return IDVerificationResult(
            isMatch          = isMatch,
            matchScore       = score,
            errors           = errors.map { it.removePrefix("CRITICAL: ") },
            extractedIDInfo  = extractedInfo
        )
    }

    /**
     * Same flow as verifyUserID without a date-of-birth check, so the maximum score is 0.95; a
     * missing name adds nothing rather than 0.10, and a low similarity adds only an advisory.
     */
    fun verifyGuarantorID(
        extractedInfo:  ExtractedIDInfo,
        guarantorInfo:  GuarantorVerificationInfo,
        isBackSide:     Boolean          = false,
        frontIDInfo:    ExtractedIDInfo? = null
    ): IDVerificationResult {

        // ── BACK SIDE — match names against front ───────────────────────────
        if (isBackSide && frontIDInfo != null)
            return verifyBackAgainstFront(extractedInfo, frontIDInfo)

        // ── FRONT SIDE — national ID and name ────────────────────────────────
        val errors = mutableListOf<String>()
        var score  = 0f

        Log.d("IDVerification", "Guarantor — extracted ID: ${extractedInfo.idNumber} | expected: ${guarantorInfo.nationalId}")

        when {
            extractedInfo.idNumber == null ->
                errors.add("CRITICAL: Could not extract ID number from guarantor document.")
            guarantorInfo.nationalId == null ->
                errors.add("CRITICAL: No guarantor ID number in application to compare.")
            normaliseID(extractedInfo.idNumber) == normaliseID(guarantorInfo.nationalId) -> {
                score += 0.70f
                Log.i("IDVerification", "Guarantor ID matches ✓")
            }
            else ->
                errors.add("CRITICAL: Guarantor ID number does not match.\nExtracted: ${extractedInfo.idNumber}\nExpected: ${guarantorInfo.nationalId}")
        }

        if (extractedInfo.fullName != null && guarantorInfo.name != null) {
            val similarity = nameSimilarity(extractedInfo.fullName, guarantorInfo.name)
            when {
                similarity >= 0.70f -> { score += 0.25f; Log.i("IDVerification", "Guarantor name matches ✓") }
                similarity >= 0.50f -> { score += 0.15f; errors.add("Guarantor name partially matches.") }
                else                -> errors.add("Guarantor name similarity low.")
            }
        }

        val hasCritical = errors.any { it.startsWith("CRITICAL:") }
        val isMatch     = !hasCritical && score >= 0.70f

        return IDVerificationResult(
            isMatch          = isMatch,
            matchScore       = score,
            errors           = errors.map { it.removePrefix("CRITICAL: ") },
            extractedIDInfo  = extractedInfo
        )
    }

    // ── Back vs Front name comparison ───────────────────────────────────────
    // Name parts are fuzzy matched with a 0.75 similarity threshold.
    // 2 or more matching parts pass; 1 matching part passes with an advisory.
    // If 0 match — blocking (different people).
    // If a name is missing on either side — pass with a warning.
    private fun verifyBackAgainstFront(
        backExtracted:  ExtractedIDInfo,
        frontExtracted: ExtractedIDInfo
    ): IDVerificationResult {

        // Replace '<' separators with spaces for matching
        val backNameRaw   = backExtracted.fullName?.replace("<", " ")?.trim()
        // The front name needs no '<' replacement here because cleanNameParts turns '<' into
        // spaces for both sides.
        val frontNameRaw  = frontExtracted.fullName?.trim()

        Log.d("IDVerification", "Back name: $backNameRaw | Front OCR name: $frontNameRaw")

        // ── If either name is null/blank — pass but warn ────────────────────
        if (backNameRaw.isNullOrBlank() || frontNameRaw.isNullOrBlank()) {
            Log.i("IDVerification", "Name missing on one side — passing for admin review")
            // A missing name passes with a fixed 0.5 score and an advisory rather than blocking.
            return IDVerificationResult(
                isMatch          = true,
                matchScore       = 0.5f,
                errors           = listOf("Name could not be read from one side. Our team will verify both sides."),
                extractedIDInfo  = backExtracted
            )
        }

        // If the back name has no run of two or more letters, backParts is empty, matchCount stays
        // 0 and the blocking branch is taken.
        val backParts  = cleanNameParts(backNameRaw)
        val frontParts = cleanNameParts(frontNameRaw)

        Log.d("IDVerification", "Back parts: $backParts | Front parts: $frontParts")

        // Count how many back-side name parts appear in front-side name
        var matchCount = 0
        for (backPart in backParts) {
            // Each back part counts at most once, however many front parts it matches; containment
            // lets a truncated "KAMA" match "KAMAU", and a one-letter slip in a five-letter part
            // scores 0.8, above 0.75.
            val found = frontParts.any { frontPart ->
                val matched = backPart == frontPart ||
                        backPart.contains(frontPart) ||
                        frontPart.contains(backPart) ||
                        stringSimilarity(backPart, frontPart) > 0.75f
                if (matched) {
                    Log.d("IDVerification", "Matched: '$backPart' ~ '$frontPart'")
                } else {
                    Log.d("IDVerification", "No match: '$backPart' vs '$frontPart'")
                }
                matched
            }
            if (found) {
                matchCount++
            }
        }

        Log.d("IDVerification", "Matched $matchCount / ${backParts.size} back name parts")

        return when {
            matchCount >= 2 -> {
                Log.i("IDVerification", "Back name matches front ($matchCount parts)")
                // Score is the fraction of back parts matched, e.g. 2 of 3 gives about 0.67; this
                // still passes although it is below the front path's 0.70 threshold.
                IDVerificationResult(
                    isMatch          = true,
                    matchScore       = matchCount.toFloat() / backParts.size,
                    errors           = emptyList(),
                    extractedIDInfo  = backExtracted
                )
            }
            // One matched part passes with score 1 / part count, e.g. 0.33 for three parts, plus
            // an advisory.
            matchCount == 1 -> {
                Log.w("IDVerification", "Only 1 part matched — advisory, passing")
                IDVerificationResult(
                    isMatch          = true,   // allow but flag for admin
                    matchScore       = 1f / backParts.size,
                    errors           = listOf("Only one name part matched front and back. Our team will verify."),
                    extractedIDInfo  = backExtracted
                )
            }
            else -> {
                Log.e("IDVerification", "No name parts matched — BLOCKING")
                IDVerificationResult(
                    isMatch          = false,
                    matchScore       = 0f,
                    errors           = listOf(
                        "The name on the back ($backNameRaw) does not match the front ($frontNameRaw).\n" +
                                "Please ensure both sides belong to the same ID card."
                    ),
                    extractedIDInfo  = backExtracted
                )
            }
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private fun normaliseID(id: String): String =
        id.trim().uppercase().replace(Regex("\\s+"), "").trimStart('0')

    /**
     * Every part of a is paired with every part of b and the pair scores summed: 2 if equal, 1.5
     * if one contains the other, 1 if similarity is over 0.75.
     */
    private fun nameSimilarity(a: String, b: String): Float {
        val aParts = cleanNameParts(a)
        val bParts = cleanNameParts(b)
        if (aParts.isEmpty() || bParts.isEmpty()) return 0f
        var matchScore = 0f
        // The denominator allows each part of the longer name a full score of 2 once.
        val maxPossible = maxOf(aParts.size, bParts.size).toFloat() * 2f

        aParts.forEach { aPart ->
            bParts.forEach { bPart ->
                matchScore += when {
                    aPart == bPart               -> 2f
                    aPart.contains(bPart) ||
                            bPart.contains(aPart)        -> 1.5f
                    stringSimilarity(aPart, bPart) > 0.75f -> 1f
                    else                         -> 0f
                }
            }
        }
        // Clamping matters because a part can score against several others: [JOHNA, JOHN] vs
        // [JOHN, JOHNA] sums 1.5+2+2+1.5 = 7 over a maximum of 4, returned as 1.0.
        return (matchScore / maxPossible).coerceIn(0f, 1f)
    }

    /**
     * Only uppercase A–Z letters survive; digits, punctuation, non-ASCII letters and one-letter
     * parts such as initials are dropped, so a blank name yields an empty list.
     */
    private fun cleanNameParts(name: String): List<String> =
        name.uppercase()
            .replace("<", " ")
            .replace(Regex("[^A-Z\\s]"), "")
            .trim()
            .split(Regex("\\s+"))
            .filter { it.length >= 2 }

    /**
     * Returns the share of the longer string not needing edits, e.g. "KAMAU" vs "KAMAO" gives (5 −
     * 1) / 5 = 0.8.
     */
    private fun stringSimilarity(s1: String, s2: String): Float {
        if (s1 == s2) return 1f
        val longer  = if (s1.length > s2.length) s1 else s2
        val shorter = if (s1.length > s2.length) s2 else s1
        if (longer.isEmpty()) return 1f
        // The longer string goes first so levenshtein's row is sized by the shorter one.
        return (longer.length - levenshtein(longer, shorter)).toFloat() / longer.length
    }

    // Edit distance using a single row of costs
    private fun levenshtein(s1: String, s2: String): Int {
        // costs[j] holds the distance between the first i characters of s1 and the first j of s2;
        // the row is overwritten for each i, so memory grows only with s2.
        val costs = IntArray(s2.length + 1)
        for (i in 0..s1.length) {
            // lastValue carries the previous row's value at j−1, the diagonal cell, because
            // costs[j−1] has already been overwritten for this row; previous saves the old
            // costs[j] to become the next diagonal.
            var lastValue = i
            for (j in 0..s2.length) {
                if (i == 0) costs[j] = j
                else if (j == 0) { lastValue = costs[0]; costs[0] = i }
                else {
                    val previous = costs[j]
                    // Equal characters copy the diagonal; otherwise one is added to the cheapest
                    // of insertion (costs[j−1]), substitution (lastValue) and deletion (old
                    // costs[j]).
                    costs[j] = if (s1[i - 1] == s2[j - 1]) lastValue
                               else minOf(minOf(costs[j - 1], lastValue), costs[j]) + 1
                    lastValue = previous
                }
            }
        }
        return costs[s2.length]
    }
}
