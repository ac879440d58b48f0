/*
 * Returns a new CommentaryCache on each call; this object holds no instance.
 */
package flipboard.service

internal object SingletonProvider : Function0<CommentaryCache> {
    override fun invoke(): CommentaryCache = CommentaryCache()
}
