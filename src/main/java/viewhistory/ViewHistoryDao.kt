package viewhistory

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.viewhistory.ViewHistoryEntry

/** Access to the view history table. */
@Dao
interface ViewHistoryDao {
    /** Stores [entry]; viewing an item again replaces its earlier entry. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: ViewHistoryEntry)

    /**
     * Up to [limit] entries, newest first: those viewed after [sort] when [isDescending] (the first page and
     * the pages before it), else those viewed before it (the pages after).
     */
    @Query(GET_ITEMS)
    suspend fun getItems(sort: Long, isDescending: Boolean, limit: Int): List<ViewHistoryEntry>

    /** As [getItems], of the entries whose title, publisher or domain holds [keyword]. */
    @Query(SEARCH_ITEMS)
    suspend fun searchItems(sort: Long, isDescending: Boolean, keyword: String, limit: Int): List<ViewHistoryEntry>

    companion object {
        const val GET_ITEMS = "SELECT * FROM view_history WHERE CASE WHEN :isDescending THEN time_viewed > :sort ELSE time_viewed < :sort END ORDER BY time_viewed DESC LIMIT :limit"
        const val SEARCH_ITEMS = "SELECT * FROM view_history WHERE (CASE WHEN :isDescending THEN time_viewed > :sort ELSE time_viewed < :sort END) AND (title LIKE '%' || :keyword || '%' OR publisher_name LIKE '%' || :keyword || '%' OR domain_name LIKE '%' || :keyword || '%') ORDER BY time_viewed DESC LIMIT :limit"
    }
}
