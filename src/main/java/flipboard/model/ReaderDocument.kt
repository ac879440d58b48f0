package flipboard.model

/**
 * What the reader script (assets reader-extract.js, over Readability.js) gives for a page: the readable document.
 */
class ReaderDocument {
    val payload: Payload? = null

    class Payload {
        val document: Document? = null
    }

    /** The readable article: its title, byline, excerpt and HTML content. */
    class Document {
        val title: String? = null
        val byline: String? = null
        val excerpt: String? = null
        val content: String? = null
    }
}
