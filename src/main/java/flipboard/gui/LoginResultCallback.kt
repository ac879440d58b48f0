package flipboard.gui

import login.LoginResult

/** Drops the pending action when the login did not succeed. */
internal class LoginResultCallback(private val presenter: HomeCarouselPresenter) : (LoginResult) -> Unit {
    override fun invoke(loginResult: LoginResult) {
        // After a successful login the pending action is left in place.
        if (!loginResult.isSuccessful()) {
            presenter.pendingAction = null
        }
    }
}
