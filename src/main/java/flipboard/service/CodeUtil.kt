package flipboard.service

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat

object CodeUtil {
    /** The versionCode of the installed app, 0 if the package can't be read. */
    @JvmStatic
    fun getVersionCode(context: Context): Int = try {
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toInt()
    } catch (e: Exception) {
        0
    }
}
