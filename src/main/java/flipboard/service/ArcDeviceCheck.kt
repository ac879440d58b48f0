/*
 * Returns whether the package manager reports the ARC device-management system feature, checked
 * again on each call.
 */
package flipboard.service

internal object ArcDeviceCheck : Function0<Boolean> {
    override fun invoke(): Boolean = FlipboardManager.getInstance().getAppContext().getPackageManager().hasSystemFeature("org.chromium.arc.device_management")
}
