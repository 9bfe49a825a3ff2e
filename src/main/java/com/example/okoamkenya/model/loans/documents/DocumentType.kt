/*
 * Enumerates uploadable document types, with Gson wire names equal to the constant names, plus
 * labels, grouping keys and front/back pairing. The front and back halves of the two IDs share a
 * base group and point at each other as partners, while every other type stands alone.
 */
package com.example.okoamkenya.model.loans.documents

import com.google.gson.annotations.SerializedName

enum class DocumentType {
    @SerializedName("NATIONAL_ID") NATIONAL_ID,
    @SerializedName("PROOF_OF_INCOME") PROOF_OF_INCOME,
    @SerializedName("BANK_STATEMENT") BANK_STATEMENT,
    @SerializedName("PAYSLIP") PAYSLIP,
    @SerializedName("BUSINESS_REGISTRATION") BUSINESS_REGISTRATION,
    @SerializedName("TAX_PIN") TAX_PIN,
    @SerializedName("UTILITY_BILL") UTILITY_BILL,
    @SerializedName("GUARANTOR_ID") GUARANTOR_ID,
    @SerializedName("OTHER") OTHER,
    @SerializedName("GUARANTOR_ID_FRONT") GUARANTOR_ID_FRONT,
    @SerializedName("GUARANTOR_ID_BACK") GUARANTOR_ID_BACK,
    @SerializedName("NATIONAL_ID_FRONT") NATIONAL_ID_FRONT,
    @SerializedName("NATIONAL_ID_BACK") NATIONAL_ID_BACK;
    
    /**
     * Types without an explicit label, NATIONAL_ID and GUARANTOR_ID, fall back to the constant
     * name.
     */
    val displayName: String get() {
        return when (this) {
            NATIONAL_ID_FRONT -> "National ID (Front)"
            NATIONAL_ID_BACK -> "National ID (Back)"
            GUARANTOR_ID_FRONT -> "Guarantor ID (Front)"
            GUARANTOR_ID_BACK -> "Guarantor ID (Back)"
            PROOF_OF_INCOME -> "Proof of Income"
            PAYSLIP -> "Payslip"
            BANK_STATEMENT -> "Bank Statement"
            BUSINESS_REGISTRATION -> "Business Registration"
            TAX_PIN -> "Tax PIN Certificate"
            UTILITY_BILL -> "Utility Bill"
            OTHER -> "Other Document"
            else -> this.name
        }
    }
    
    /**
     * Split halves collapse to the name of their combined constant, so NATIONAL_ID_BACK gives
     * "NATIONAL_ID"; every other type gives its own name.
     */
    val baseGroup: String get() {
        return when (this) {
            NATIONAL_ID_FRONT, NATIONAL_ID_BACK -> "NATIONAL_ID"
            GUARANTOR_ID_FRONT, GUARANTOR_ID_BACK -> "GUARANTOR_ID"
            else -> name
        }
    }
    
    /**
     * Null for any type that is not one half of a front/back pair; the mapping is symmetric.
     */
    val partnerType: DocumentType? get() {
        return when (this) {
            NATIONAL_ID_FRONT -> NATIONAL_ID_BACK
            NATIONAL_ID_BACK -> NATIONAL_ID_FRONT
            GUARANTOR_ID_FRONT -> GUARANTOR_ID_BACK
            GUARANTOR_ID_BACK -> GUARANTOR_ID_FRONT
            else -> null
        }
    }
}
