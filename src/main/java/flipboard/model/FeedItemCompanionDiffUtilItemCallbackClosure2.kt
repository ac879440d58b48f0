/*
 * Supplies a new FeedItemDiffCallback each time it is invoked.
 */
package flipboard.model

internal object FeedItemCompanionDiffUtilItemCallbackClosure2 : () -> FeedItemDiffCallback {
    override fun invoke(): FeedItemDiffCallback = FeedItemDiffCallback()
}
