/*
 * Holds a response action. isResetUser is true only when the action equals resetUser.
 */
package flipboard.service

data class ResetUserResponse(val action: String?) {
    fun isResetUser(): Boolean {
        return action == "resetUser"
    }
}
