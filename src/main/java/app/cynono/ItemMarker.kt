package app.cynono

/**
 * Marker interface.
 */
interface ItemMarker
