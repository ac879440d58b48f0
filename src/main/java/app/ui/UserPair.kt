package app.ui

import helper.UploadableImage

/** An image to upload: [fileName] is the name the server reserved for it, [filePath] the image file on the device. */
class UserPair(fileName: String, filePath: String) : UploadableImage(fileName, filePath)
