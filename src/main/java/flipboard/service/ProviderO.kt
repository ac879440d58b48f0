/*
 * Creates a new FlipboardApiService on every call, without caching it.
 */
package flipboard.service

internal object ProviderO : Function0<FlipboardApiService> {
    override fun invoke(): FlipboardApiService = FlipboardApiService()
}
