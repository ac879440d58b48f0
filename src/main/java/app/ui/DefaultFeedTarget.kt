/*
 * SearchTarget case that carries no data.
 */
package app.ui

class DefaultFeedTarget : SearchTarget()
