package flipboard.model.ads

/** The size of an ad, as the item of an ad gives it. */
typealias AdSize = flipboard.model.DfpAdSize
