package flipboard.service

import flipboard.model.ConfigContentGuide

/**
 * A new state of the content guide, emitted by [ContentGuideStore].
 *
 * @param configContentGuide the content guide in the new state
 */
class ContentGuideState(val configContentGuide: ConfigContentGuide)
