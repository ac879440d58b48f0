package flipboard.model

/**
 * The metric values of an ad item, fired when it is seen and shared.
 */
data class ValidAdMetrics(
    val viewed: String?,
    val share: String?,
)

fun AdMetricValues.toValidAdMetrics(): ValidAdMetrics = ValidAdMetrics(viewed = viewed, share = share)
