package network

/** The answer of the upload url to the attachments of an ad report (nothing is read from it). */
class UploadResponse
