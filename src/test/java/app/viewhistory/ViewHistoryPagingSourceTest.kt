/*
 * Fills the view history table through the DAO and pages through it with ViewHistoryPagingSource,
 * newest first. Each Append uses the nextKey of the page before, and the last page is empty with a
 * null nextKey. A second source with a keyword pages only the matching entries.
 */
package app.viewhistory

import androidx.paging.PagingSource
import flipboard.history.ViewHistoryDatabase
import flipboard.model.FeedItem
import json.FlipmagVariables
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Paging: pages go from the newest entry back, each after the last one shown, and stop at the oldest. */
@RunWith(RobolectricTestRunner::class)
class ViewHistoryPagingSourceTest {

    /**
     * Entry i is viewed at time 1000 + i, so entry 12 at 1012 is the newest until it is viewed
     * again.
     */
    private fun entry(i: Int) = ViewHistoryEntry.fromFeedItem(FlipmagVariables.fromJson(
        """{"type":"post","id":"item-$i","title":"Story $i","sourceDomain":"news.example","sourceURL":"https://news.example/$i"}""", FeedItem::class.java)!!)!!
        .copy(timestamp = 1_000L + i)

    /**
     * The cast throws if load returns an error result instead of a page.
     */
    private fun PagingSource.LoadResult<Long, ViewHistoryEntry>.page() = this as PagingSource.LoadResult.Page<Long, ViewHistoryEntry>

    @Test
    fun pagesFollowEachOtherFromTheNewestToTheOldest() = runBlocking {
        val dao = ViewHistoryDatabase.getInstance().getHistoryDao()
        (1..12).forEach { dao.insert(entry(it)) }
        dao.insert(entry(12).copy(timestamp = 2_000L)) // viewed again: one entry, now the newest

        val source = ViewHistoryPagingSource(dao, null)
        // A refresh with no key and 10 to load gives entry 12 (now at 2000) and then entries 11
        // down to 3, which is 10 entries.
        val first = source.load(PagingSource.LoadParams.Refresh(null, 10, false)).page()
        assertEquals((listOf(12) + (11 downTo 3)).map { "Story $it" }, first.data.map { it.title })

        // Only the entries older than the last one shown are left, entries 2 and 1.
        val second = source.load(PagingSource.LoadParams.Append(first.nextKey!!, 10, false)).page()
        assertEquals(listOf("Story 2", "Story 1"), second.data.map { it.title })
        // Nothing is older than entry 1, so the page is empty and has no next key.
        val end = source.load(PagingSource.LoadParams.Append(second.nextKey!!, 10, false)).page()
        assertEquals(emptyList<String>(), end.data.map { it.title })
        assertNull(end.nextKey)

        // SQLite's LIKE ignores ASCII case, so "story 1" matches Story 1, 10, 11 and 12, listed
        // newest first.
        val found = ViewHistoryPagingSource(dao, "story 1").load(PagingSource.LoadParams.Refresh(null, 10, false)).page()
        assertEquals(listOf("Story 12", "Story 11", "Story 10", "Story 1"), found.data.map { it.title })
    }
}
