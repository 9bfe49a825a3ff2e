/*
 * Groups three integer bounds: an absolute minimum, a recommended minimum and a maximum.
 */
package unnamed

data class DisplayLimits(
    val absoluteMin: Int,
    val recommendedMin: Int,
    val max: Int
)
