/*
 * SearchTarget case that carries a keyword string.
 */
package app.ui

class KeywordSearchTarget(val keyword: String) : SearchTarget()
