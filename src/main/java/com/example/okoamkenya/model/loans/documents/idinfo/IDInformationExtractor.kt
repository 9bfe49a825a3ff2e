package com.example.okoamkenya.model.loans.documents.idinfo

import android.util.Log

class IDInformationExtractor {

    private val kenyaIdKeywords = setOf(
        "JAMHURI", "KENYA", "NATIONAL", "REPUBLIC",
        "FULL NAMES", "FULL NAME", "DATE OF BIRTH",
        "DISTRICT OF BIRTH", "PLACE OF ISSUE", "ID NUMBER",
        "SERIAL NUMBER", "HOLDER", "SIGN", "SEX",
        "DISTRICT", "DIVISION", "LOCATION",
        "SUB-LOCATION", "SUBLOCATION", "REGISTRAR", "PRINCIPAL"
    )

    fun extractKenyanIDInfo(ocrText: String, isBackSide: Boolean = false): ExtractedIDInfo {
        val cleanText = ocrText.uppercase().also {
            Log.d("IDExtractor", "Raw OCR:\n$ocrText")
        }

        // A single matching keyword is enough to accept the text as a Kenyan ID.
        val foundKeywords = kenyaIdKeywords.filter { cleanText.contains(it) }
        Log.d("IDExtractor", "ID keywords found: $foundKeywords")

        if (foundKeywords.isEmpty()) {
            Log.w("IDExtractor", "No Kenyan ID keywords found — rejecting document")
            // A rejected document still keeps the raw OCR text, with no fields and zero
            // confidence.
            return ExtractedIDInfo(confidence = 0f, rawText = ocrText)
        }

        val idNumber = extractIDNumber(cleanText)
        val fullName = if (isBackSide) extractBackName(cleanText) else extractFrontName(cleanText)
        // Birth date and gender are only read from the front side.
        val dob = if (!isBackSide) extractDOB(cleanText) else null
        val gender = if (!isBackSide) extractGender(cleanText) else null
        val confidence = calculateConfidence(idNumber, fullName, isBackSide)

        Log.d("IDExtractor", "ID: $idNumber | Name: $fullName | DOB: $dob | Confidence: $confidence")

        return ExtractedIDInfo(
            idNumber = idNumber,
            fullName = fullName,
            dateOfBirth = dob,
            gender = gender,
            confidence = confidence,
            rawText = ocrText
        )
    }

    private fun extractIDNumber(text: String): String? {
        val lines = text.lines().map { it.trim() }

        // Labels the OCR might produce for "ID NUMBER" even with noise characters
        // e.g. ID NUMBEK, IO NUMBER, ID NUMBEK., 10 NUMBER etc.
        val idLabelPattern = Regex("""(?:ID|1D|10|IO|1O|D)\s*(?:NUMBER|NUMBEK|NUMB3R|NUMBBR|NUM|NO)[.:\s#]*([0-9]{7,14})""")

        // Step 1 — Same line: label followed by the number
        for (line in lines) {
            idLabelPattern.find(line)?.groupValues?.get(1)?.let { return it.trim() }
        }

        // Step 2 — Scan up to 3 lines after the label (handles mis-ordered OCR output)
        val labelOnlyRegex = Regex("""(?:ID|1D|10|IO|1O|D)\s*(?:NUMBER|NUMBEK|NUMB3R|NUMBBR|NUM|NO)\.?""")
        for (i in lines.indices) {
            if (labelOnlyRegex.matches(lines[i].uppercase().trim())) {
                // Pick the first following line that is a 7-14 digit block
                for (j in (i + 1) until minOf(i + 4, lines.size)) {
                    val candidate = lines[j].trim()
                    if (candidate.matches(Regex("[0-9]{7,14}"))) return candidate
                }
            }
        }

        // Step 3 — Collect serial numbers so we can exclude them
        val serialNumbers = mutableSetOf<String>()
        for (i in lines.indices) {
            if (lines[i].uppercase().contains("SERIAL")) {
                val sameLineNum = Regex("""([0-9]{7,14})""").find(lines[i])
                if (sameLineNum != null) serialNumbers.add(sameLineNum.groupValues[1])
                else {
                    for (j in (i + 1) until minOf(i + 4, lines.size)) {
                        val candidate = lines[j].trim()
                        // Unlike the ID, a serial found on a following line may be any number of
                        // digits.
                        if (candidate.matches(Regex("[0-9]+"))) {
                            serialNumbers.add(candidate)
                            break
                        }
                    }
                }
            }
        }
        Log.d("IDExtractor", "Serial numbers to exclude: $serialNumbers")

        // Step 4 — Scan ALL lines for standalone digit blocks, excluding:
        //   - serial numbers
        //   - lines containing words (names, labels)
        //   - MRZ lines (contain < characters)
        val standaloneRegex = Regex("""(?<![0-9])([0-9]{7,14})(?![0-9])""")
        for (line in lines) {
            val upper = line.uppercase()
            if (line.contains("<")) continue          // skip MRZ lines
            // A run of 4+ letters marks a label or name line, so digit blocks on those lines are
            // never taken as the ID number.
            if (upper.contains(Regex("[A-Z]{4,}"))) continue  // skip lines with words
            val match = standaloneRegex.find(line)?.groupValues?.get(1) ?: continue
            // The serial number is also 7-14 digits, so without this exclusion it could be
            // returned as the ID.
            if (match in serialNumbers) continue      // skip serial numbers
            return match.trim()
        }

        return null
    }

    private fun extractFrontName(text: String): String? {
        // Blank lines are removed, so i + 1 is the next non-empty line.
        val lines = text.lines().map { it.trim() }.filter { it.isNotBlank() }

        // Strategy 1: Find a line that looks like a name after FULL NAMES / SURNAME label
        for (i in lines.indices) {
            val upper = lines[i].uppercase()
            if (upper.contains("FULL NAMES") ||
                upper.contains("FULL NAME") ||
                upper.contains("SURNAME")
            ) {
                val candidate = lines.getOrNull(i + 1)
                if (candidate != null && isLikelyName(candidate)) {
                    return cleanName(candidate)
                }
            }
        }

        // Strategy 2: Pick the longest line that looks like a name
        // (no run of 4+ digits, longer than 5 chars)
        val nameCandidate = lines
            .filter { line ->
                isLikelyName(line) &&
                        line.length > 5 &&
                        !line.contains(Regex("[0-9]{4,}"))
            }
            .maxByOrNull { it.length }

        return nameCandidate?.let { cleanName(it) }
    }

    private fun extractBackName(text: String): String? {
        val lines = text.lines().map { it.trim() }.filter { it.isNotBlank() }

        // Strategy 1: MRZ line — find the last line of 10+ chars made only of
        // letters and < characters
        val mrzNameLine = lines
            .reversed()  // MRZ is usually last
            .firstOrNull { line ->
                line.length >= 10 &&
                        line.contains("<") &&
                        line.all { it.isLetter() || it == '<' }
            }

        if (mrzNameLine != null) {
            // Split on runs of < characters to separate the name parts
            val parts = mrzNameLine.split(Regex("<+"))
                .map { it.trim() }
                .filter { it.length >= 2 }

            if (parts.isNotEmpty()) {
                val name = parts.joinToString(" ")
                Log.d("IDExtractor", "MRZ name: $name")
                return name
            }
        }

        // Strategy 2: Fall back to front name patterns on back-side text
        return extractFrontName(text)
    }


    fun isLikelyBackSide(rawText: String): Boolean {
        val upper = rawText.uppercase()

        // If we see front-only keywords it's definitely the front
        val frontOnlyKeywords = listOf(
            "FULL NAMES", "FULL NAME", "DATE OF BIRTH",
            "PLACE OF ISSUE", "DATE OF ISSUE", "HOLDER"
        )
        // Front keywords are checked first because front text can contain "DISTRICT OF BIRTH",
        // which would otherwise match the back-only "DISTRICT".
        if (frontOnlyKeywords.any { upper.contains(it) }) {
            Log.w("IDExtractor", "isLikelyBackSide: FRONT keywords detected — rejecting as back")
            return false
        }

        // If we see back-only keywords it's definitely the back
        val backOnlyKeywords = listOf(
            "DISTRICT", "DIVISION", "LOCATION", "SUB-LOCATION",
            "SUBLOCATION", "REGISTRAR", "PRINCIPAL"
        )
        val hasBackKeywords = backOnlyKeywords.any { upper.contains(it) }

        // Heavy < density = MRZ = back side
        val hasMrz = rawText.lines().any { line ->
            line.count { it == '<' } >= 3
        }

        val isBack = hasBackKeywords || hasMrz
        Log.d("IDExtractor", "isLikelyBackSide: backKeywords=$hasBackKeywords hasMRZ=$hasMrz result=$isBack")
        return isBack
    }

    private fun extractDOB(text: String): String? {
        val patterns = listOf(
            Regex("""DATE\s*OF\s*BIRTH[:\s]*(\d{2}[.\s/-]\d{2}[.\s/-]\d{2,4})"""),
            Regex("""D\.O\.B[.:\s]*(\d{2}[.\s/-]\d{2}[.\s/-]\d{2,4})"""),
            Regex("""(\d{2}[./-]\d{2}[./-]\d{4})"""),
            Regex("""(\d{4}[./-]\d{2}[./-]\d{2})""")
        )
        for (p in patterns) {
            p.find(text)?.groupValues?.get(1)?.let { return it.trim() }
        }
        return null
    }

    private fun extractGender(text: String): String? {
        return when {
            // Word boundaries stop MALE from matching inside FEMALE.
            Regex("""\bFEMALE\b""").containsMatchIn(text) -> "F"
            Regex("""\bMALE\b""").containsMatchIn(text) -> "M"
            else -> null
        }
    }

    private fun isLikelyName(line: String): Boolean {
        val clean = line.replace(Regex("[^A-Za-z\\s]"), "").trim()
        if (clean.length < 4) return false
        val words = clean.split("\\s+".toRegex()).filter { it.length >= 2 }
        // Only words of 2+ letters count. For example, "JOHN DOE" passes, but a single word or a
        // line of 6+ words fails.
        return words.size in 2..5
    }

    private fun cleanName(raw: String): String =
        raw.replace(Regex("[^A-Za-z\\s]"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
            .uppercase()

    private fun calculateConfidence(
        idNumber: String?,
        fullName: String?,
        isBackSide: Boolean
    ): Float {
        var score = 0f
        // Weights differ by side, but both sides reach 1.0 when both fields are found. A front
        // with only the ID scores 0.6, and a back with only the name scores 0.7.
        if (!idNumber.isNullOrBlank()) score += if (isBackSide) 0.3f else 0.6f
        if (!fullName.isNullOrBlank()) score += if (isBackSide) 0.7f else 0.4f
        return score.coerceIn(0f, 1f)
    }
}
