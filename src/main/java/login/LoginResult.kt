package login

/** The outcome of a login flow. */
class LoginResult(val isSuccess: Boolean) {
    fun isSuccessful(): Boolean = isSuccess
    val resultCode: Int get() = if (isSuccess) android.app.Activity.RESULT_OK else android.app.Activity.RESULT_CANCELED
}
