package app.ui

/** The sign-in of the first launch: how the reader signed in, and what Smart Lock gave. */
object SignInFlow {
    enum class SignInMethod { flipboard, google, facebook }

    class SmartLockResult(private val usedSmartLock: Boolean, private val savedCredential: Boolean) {
        fun usedSmartLock(): Boolean = usedSmartLock

        fun isSavedCredential(): Boolean = savedCredential
    }
}
