package unnamed

/**
 * ID Search Result
 */
data class IDResult(
    val idNumber: String,
    val verified: Boolean,
    val fullName: String? = null,
    val dateOfBirth: String? = null,
    val verificationDate: String,
    val verificationMethod: String,
    val confidence: Int? = null,
    val failureReason: String? = null
)
