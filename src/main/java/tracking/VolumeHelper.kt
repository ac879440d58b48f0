/*
 * Reads the media stream's current volume as a fraction of its maximum.
 */
package tracking

import android.content.Context
import android.media.AudioManager

object VolumeHelper {
    /** The media volume of the device, from 0 to 1. */
    fun getVolume(context: Context): Float {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // A maximum of 0 or less gives 0 instead of dividing by it; level 5 of 15 gives about
        // 0.33.
        return if (max <= 0) 0f else audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max
    }
}
