package flipboard.createMagazine

import flipboard.model.Magazine
import flipboard.model.flapresponse.FlipboardBaseResponse

/** The server's answer to creating a magazine: the created [magazine]. */
class CreateMagazineResponse : FlipboardBaseResponse() {
    var magazine: Magazine? = null
}
