/*
 * A file bytes request that never schedules a refetch.
 */
package flipboard.service

class NoRefetchFileBytesRequest(fileBytes: ByteArray) : FileBytesRequest(fileBytes, false)
