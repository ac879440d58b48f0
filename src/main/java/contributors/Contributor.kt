package contributors

import flipboard.model.Image

/** Someone who flips into a magazine (its author or a contributor), as the magazine's cover names them. */
class Contributor(val name: String?, val image: Image?)
