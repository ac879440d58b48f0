package feed

/** A home carousel page: the board of one section. */
typealias FeedBoard = quaravan.QuaraVanView
