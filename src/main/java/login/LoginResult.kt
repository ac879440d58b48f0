package login

/** The outcome of a login flow. */
class LoginResult(val isSuccess: Boolean) {
    fun isSuccessful(): Boolean = isSuccess
}
