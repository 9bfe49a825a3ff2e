/*
 * Holds one provider's credit check outcome; score, rating, outstanding total and report link may
 * be null.
 */
package unnamed

data class CreditCheckResult(
    val provider: String,
    val score: Int? = null,
    val rating: String? = null,
    val hasDefaulted: Boolean,
    val activeLoans: Int,
    val totalOutstanding: Double? = null,
    val checkedAt: String,
    val reportUrl: String? = null
)
