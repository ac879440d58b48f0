/*
 * A no-argument function that ends the given OmSession, or does nothing when it is null.
 */
package flipboard.service

import ads.OmSession

internal class ActionInvoker(private val session: OmSession?) : () -> Unit {
    override fun invoke() {
        session?.end()
    }
}
