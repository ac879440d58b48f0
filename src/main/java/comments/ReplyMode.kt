package comments

/** What a comment being written answers: the item itself, or one of its comments. */
enum class ReplyMode { REPLY_TO_ITEM, REPLY_TO_COMMENT }
