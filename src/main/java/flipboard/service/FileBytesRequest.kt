/*
 * Carries raw file bytes together with whether a refetch should be scheduled.
 */
package flipboard.service

open class FileBytesRequest(val fileBytes: ByteArray, shouldScheduleRefetch: Boolean) : RefetchPolicy(shouldScheduleRefetch)
