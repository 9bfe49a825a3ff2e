/*
 * Runs IDInformationExtractor and IDVerificationService on plain strings and hand-built records,
 * with no image reading. The extractor tests feed OCR-like text for each side and check the parsed
 * fields, confidence and side detection. The service tests cover matching against a profile,
 * against a guarantor, and a back-side name against the front.
 */
package com.example.okoamkenya

import com.example.okoamkenya.model.loans.documents.idinfo.ExtractedIDInfo
import com.example.okoamkenya.model.loans.documents.idinfo.GuarantorVerificationInfo
import com.example.okoamkenya.model.loans.documents.idinfo.IDInformationExtractor
import com.example.okoamkenya.model.loans.documents.idinfo.IDVerificationService
import com.example.okoamkenya.model.loans.documents.idinfo.UserProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the ID checks rest on: reading an ID's text, and matching it against a profile, a guarantor or the front. */
@RunWith(RobolectricTestRunner::class)
class IDVerificationRulesTest {
    private val extractor = IDInformationExtractor()
    private val service = IDVerificationService()

    @Test
    fun extractorReadsTheFrontAndSkipsTheSerialNumber() {
        // The nine-digit serial number comes before the eight-digit ID number, and the ID number
        // is still the one picked.
        val front = extractor.extractKenyanIDInfo(
            "Republic of Kenya\nSERIAL NUMBER\n204567891\nFull Names\nAmina W. Odhiambo\n31234567\nDate of Birth 14.03.1990\nSex FEMALE"
        )
        assertEquals("31234567", front.idNumber)
        // Punctuation is dropped and letters are uppercased, so Amina W. Odhiambo becomes AMINA W
        // ODHIAMBO.
        assertEquals("AMINA W ODHIAMBO", front.fullName)
        assertEquals("14.03.1990" to "F", front.dateOfBirth to front.gender)
        assertEquals(1f, front.confidence)
        assertFalse(extractor.isLikelyBackSide(front.rawText))

        val notAnId = extractor.extractKenyanIDInfo("Total due 4500\nThank you for shopping")
        // Text with no ID fields scores zero and yields no ID number, even though it contains a
        // number.
        assertEquals(0f, notAnId.confidence)
        assertNull(notAnId.idNumber)
    }

    @Test
    fun extractorReadsTheBackNameFromTheMrzLine() {
        // In the last line < separates name parts, surname first, so ODHIAMBO<<AMINA<WANJIRU
        // becomes ODHIAMBO AMINA WANJIRU.
        val text = "DISTRICT NAIROBI\nID NO 31234567\nIDKYA3123456789<<<<\nODHIAMBO<<AMINA<WANJIRU"
        val back = extractor.extractKenyanIDInfo(text, isBackSide = true)
        assertEquals("ODHIAMBO AMINA WANJIRU", back.fullName)
        assertEquals("31234567", back.idNumber)
        assertNull(back.dateOfBirth)
        assertTrue(extractor.isLikelyBackSide(text))
    }

    @Test
    fun frontMatchesOnTheNormalisedIdNumberAndOnlyAdvisesOnTheName() {
        // The profile number has a leading zero and spaces yet still matches 31234567, so both
        // sides are normalised before comparison.
        val profile = UserProfile("031 234 567", "Amina Odhiambo", "14.03.1990", null, null)
        val full = service.verifyUserID(ExtractedIDInfo("31234567", "AMINA ODHIAMBO", "14.03.1990"), profile)
        assertTrue(full.isMatch)
        assertEquals(1.0f, full.matchScore, 0.001f)
        assertTrue(full.errors.isEmpty())

        // A wrong name keeps isMatch true and adds only an advisory error. A wrong number alone
        // makes it false.
        val otherName = service.verifyUserID(ExtractedIDInfo("31234567", "PETER KAMAU"), profile)
        assertTrue(otherName.isMatch)
        assertEquals(listOf("Name on ID (PETER KAMAU) does not closely match your profile. Our team will verify."), otherName.errors)

        val otherNumber = service.verifyUserID(ExtractedIDInfo("29876543", "AMINA ODHIAMBO"), profile)
        assertFalse(otherNumber.isMatch)
        assertTrue(otherNumber.errors.single().startsWith("ID number does not match your profile."))

        // With no number on either side, the only error asks for a retake.
        val noNumber = service.verifyUserID(ExtractedIDInfo(null, "AMINA ODHIAMBO"), profile.copy(nationalId = null))
        assertEquals(listOf("Could not read ID number. Retake with a clearer image."), noNumber.errors)
    }

    @Test
    fun guarantorAndBackSideChecks() {
        val guarantor = GuarantorVerificationInfo("John Kamau", "22334455", "0722000111", "Brother")
        assertTrue(service.verifyGuarantorID(ExtractedIDInfo("22334455", "JOHN KAMAU"), guarantor).isMatch)
        val wrong = service.verifyGuarantorID(ExtractedIDInfo("22334456", "JOHN KAMAU"), guarantor)
        assertFalse(wrong.isMatch)
        assertTrue(wrong.errors.first().startsWith("Guarantor ID number does not match."))

        val front = ExtractedIDInfo("31234567", "AMINA WANJIRU ODHIAMBO")
        val profile = UserProfile(null, null, null, null, null)
        // On the back, the name is compared with frontIDInfo rather than the empty profile.
        // Surname and given name both appear on the front, so the match is clean.
        val sameCard = service.verifyUserID(ExtractedIDInfo(fullName = "ODHIAMBO<<AMINA"), profile, isBackSide = true, frontIDInfo = front)
        assertTrue(sameCard.isMatch && sameCard.errors.isEmpty())
        // One wrong letter in the surname still passes with no errors.
        val misreadLetter = service.verifyUserID(ExtractedIDInfo(fullName = "ODHIAMBA<<AMINA"), profile, isBackSide = true, frontIDInfo = front)
        assertTrue(misreadLetter.isMatch && misreadLetter.errors.isEmpty())
        // Only the surname agrees: still a match, but with an error.
        val onePart = service.verifyUserID(ExtractedIDInfo(fullName = "ODHIAMBO<<PETER"), profile, isBackSide = true, frontIDInfo = front)
        assertTrue(onePart.isMatch && onePart.errors.isNotEmpty())
        // No name part agrees, so there is no match and the score is zero.
        val otherCard = service.verifyUserID(ExtractedIDInfo(fullName = "KAMAU<<PETER"), profile, isBackSide = true, frontIDInfo = front)
        assertFalse(otherCard.isMatch)
        assertEquals(0f, otherCard.matchScore)
    }
}
