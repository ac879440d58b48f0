/*
 * Sealed root of search targets, which lets when-expressions over them be exhaustive.
 */
package app.ui

sealed class SearchTarget
