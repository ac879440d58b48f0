/*
 * A search list row of type 3. service is optional and defaults to null.
 */
package app.search

internal class SeeMoreItem(
        val category: String,
        val title: String,
        val moreResult: String,
        val isSocialResult: Boolean,
        val service: String? = null)
    : ListItem(3)
