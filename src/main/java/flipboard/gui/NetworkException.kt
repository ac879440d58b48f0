package flipboard.gui

import java.io.IOException

/**
 * A request failed because of the network or the server's answer.
 */
class NetworkException(message: String? = null, cause: Throwable? = null) : IOException(message, cause)
