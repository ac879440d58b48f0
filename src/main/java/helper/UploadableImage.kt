package helper

/** An image file to upload: [fileName] is the name reserved for it on the server, [filePath] the file on the device. */
open class UploadableImage(val fileName: String, val filePath: String)
