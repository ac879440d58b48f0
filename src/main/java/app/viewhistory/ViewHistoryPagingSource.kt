/*
 * Loads view history entries a page at a time from the DAO, searching by keyword when a search
 * string is given. Keys are timestamps whose sign carries the query direction.
 */
package app.viewhistory

import androidx.paging.PagingSource
import androidx.paging.PagingState
import viewhistory.ViewHistoryDao

import kotlin.math.abs

class ViewHistoryPagingSource(
    private val viewHistoryDao: ViewHistoryDao,
    private val searchString: String?
) :
    PagingSource<Long, ViewHistoryEntry>() {
    override suspend fun load(params: LoadParams<Long>): LoadResult<Long, ViewHistoryEntry> {
        return try {
            val pageSize = params.loadSize
            val nextKey = params.key ?: -1L
            // A null key becomes -1, meaning descending with sort 1. A page with timestamps 500
            // down to 300 yields prevKey -500 (descending from 500) and nextKey 300 (ascending
            // from 300); an empty page yields null keys.
            val direction = if (nextKey >= 0) 1 else -1
            val dateSort = abs(nextKey)
            val nextItems = if (searchString == null) {
                viewHistoryDao.getItems(
                    sort = dateSort,
                    isDescending = direction < 0,
                    limit = pageSize
                )
            } else {
                viewHistoryDao.searchItems(
                    sort = dateSort,
                    isDescending = direction < 0,
                    keyword = searchString,
                    limit = pageSize
                )
            }
            LoadResult.Page(
                nextItems,
                nextItems.firstOrNull()?.let { -1 * it.timestamp },
                nextItems.lastOrNull()?.timestamp
            )
        } catch (e: Exception) {
            LoadResult.Error(e)
        }
    }
    override fun getRefreshKey(state: PagingState<Long, ViewHistoryEntry>): Long? {
        // Every refresh restarts as if no key were given, ignoring the scroll position.
        return -1L
    }
}
