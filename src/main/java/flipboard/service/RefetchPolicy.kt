/*
 * Sealed base that stores whether a refetch should be scheduled.
 */
package flipboard.service

sealed class RefetchPolicy(private val scheduleRefetch: Boolean)
