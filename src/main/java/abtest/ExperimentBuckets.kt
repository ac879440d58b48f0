package abtest

import java.util.zip.CRC32

/**
 * Client-side experiment bucketing: a device falls, by its udid, into one of a number of groups per experiment.
 */
object ExperimentBuckets {
    /**
     * Whether the device [udid] falls into a group from [fromGroup] to [toGroup] (1-based, inclusive)
     * when experiment [experimentId] splits devices into [groupCount] groups.
     */
    @JvmStatic
    fun isInBucket(experimentId: Int, udid: String?, groupCount: Int, fromGroup: Int, toGroup: Int): Boolean {
        if (udid.isNullOrEmpty()) return false
        val crc = CRC32()
        crc.update("$experimentId:$udid".toByteArray(Charsets.UTF_8))
        val group = (crc.value % groupCount).toInt() + 1
        return group in fromGroup..toGroup
    }
}
