/*
 * Supplies a new commentary item built by the Item.make factory.
 */
package flipboard.model

internal object FeedItemCommentaryClosure2 : () -> CommentaryResult.Item {
    override fun invoke(): CommentaryResult.Item = CommentaryResult.Item.make()
}
