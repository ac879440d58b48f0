package flipboard.service

import tracking.OmSession

internal class ActionInvoker(private val session: OmSession?) : () -> Unit {
    override fun invoke() {
        session?.end()
    }
}
