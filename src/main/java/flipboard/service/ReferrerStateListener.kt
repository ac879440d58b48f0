/*
 * Handles the InstallReferrerClient connection result. On OK it reads the referrer details, passes
 * a non-blank referrer and the install-begin time in milliseconds to
 * InstallReferrerManager.processReferrer, marks the referrer as read and ends the connection.
 * Other codes and disconnects do nothing, so the flag stays unset and a later fetchInstallReferrer
 * tries again.
 */
package flipboard.service

import android.util.Log

import androidx.core.content.edit

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener

import app.ui.Logger

import java.util.concurrent.TimeUnit

internal class ReferrerStateListener(val client: InstallReferrerClient) : InstallReferrerStateListener {
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        when (responseCode) {
            InstallReferrerClient.InstallReferrerResponse.OK -> {
                val logger = InstallReferrerManager.logger
                if (logger.isEnabled) {
                    Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "InstallReferrer connected")
                }

                val referrerDetails = client.installReferrer
                val firstOpenTimestampSeconds = referrerDetails.installBeginTimestampSeconds
                val queryString = referrerDetails.installReferrer
                queryString?.takeUnless { it.isBlank() }?.let {
                    // Seconds are converted to milliseconds, so 1,000 s becomes 1,000,000 ms.
                    InstallReferrerManager.processReferrer(it, TimeUnit.SECONDS.toMillis(firstOpenTimestampSeconds))
                }

                // Set even when the referrer is blank, so a blank referrer is not fetched again.
                AppPreferences.noBackupPrefs().edit {
                    putBoolean("pref_install_referrer_is_read", true)
                }

                client.endConnection()
            }
        }
    }

    override fun onInstallReferrerServiceDisconnected() {
    }
}
