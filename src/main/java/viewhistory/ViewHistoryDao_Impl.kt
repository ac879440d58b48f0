/*
 * Writes each entry as a ContentValues row inside a Room transaction, then notifies Room's
 * invalidation tracker; reads rewrite each named parameter of the interface's SQL to a ? with its
 * value bound in order, and map every cursor row back to a ViewHistoryEntry.
 */
package viewhistory

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.room.RoomDatabase
import app.viewhistory.ValidItemJsonConverter
import app.viewhistory.ViewHistoryEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [ViewHistoryDao] over the database, written as Room's annotation processor would write it (the build
 * runs no annotation processor: see the README): the queries of the interface's annotations, on the io
 * dispatcher, the valid item stored as JSON by [ValidItemJsonConverter].
 */
class ViewHistoryDao_Impl(private val db: RoomDatabase) : ViewHistoryDao {
    /**
     * One converter serves insert and entry, so the JSON stored in valid_item is the form
     * parseValidItem reads.
     */
    private val converter = ValidItemJsonConverter()

    override suspend fun insert(entry: ViewHistoryEntry) = withContext(Dispatchers.IO) {
        val values = ContentValues().apply {
            put("id", entry.id)
            put("time_viewed", entry.timestamp)
            put("valid_item", converter.toJsonString(entry.validItem))
            put("title", entry.title)
            put("publisher_name", entry.publisherName)
            put("domain_name", entry.domainName)
            put("item_type", entry.itemType)
        }
        db.runInTransaction {
            // CONFLICT_REPLACE deletes any row that clashes on a unique column before inserting,
            // like the interface's REPLACE strategy.
            db.openHelper.writableDatabase.insert("view_history", SQLiteDatabase.CONFLICT_REPLACE, values)
        }
        // Asks Room to check which tables changed, so its observers of view_history are notified.
        db.invalidationTracker.refreshVersionsAsync()
    }

    override suspend fun getItems(sort: Long, isDescending: Boolean, limit: Int): List<ViewHistoryEntry> =
        query(ViewHistoryDao.GET_ITEMS.bind(isDescending, sort, null, limit))

    override suspend fun searchItems(sort: Long, isDescending: Boolean, keyword: String, limit: Int): List<ViewHistoryEntry> =
        query(ViewHistoryDao.SEARCH_ITEMS.bind(isDescending, sort, keyword, limit))

    /** The query with its named arguments in the positional form that SQLite binds, and those arguments. */
    private fun String.bind(isDescending: Boolean, sort: Long, keyword: String?, limit: Int): Pair<String, Array<Any?>> {
        val args = mutableListOf<Any?>()
        // Values are appended in match order, which is the ? order, true binding as 1: GET_ITEMS
        // yields isDescending, sort, sort, limit, e.g. [1, 1700, 1700, 20], and SEARCH_ITEMS binds
        // keyword three times; any other name binds limit.
        val sql = Regex(":(\\w+)").replace(this) { match ->
            args += when (match.groupValues[1]) {
                "isDescending" -> if (isDescending) 1 else 0
                "sort" -> sort
                "keyword" -> keyword
                else -> limit
            }
            "?"
        }
        return sql to args.toTypedArray()
    }

    private suspend fun query(query: Pair<String, Array<Any?>>): List<ViewHistoryEntry> = withContext(Dispatchers.IO) {
        // moveToNext returns false after the last row, ending the sequence at its null; toList
        // runs inside use, before the cursor closes.
        db.query(query.first, query.second).use { cursor -> generateSequence { if (cursor.moveToNext()) entry(cursor) else null }.toList() }
    }

    /**
     * Columns are found by name, so table column order does not matter; a missing one throws
     * IllegalArgumentException.
     */
    private fun entry(cursor: Cursor) = ViewHistoryEntry(
        id = cursor.getString(cursor.getColumnIndexOrThrow("id")),
        timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("time_viewed")),
        validItem = converter.parseValidItem(cursor.getString(cursor.getColumnIndexOrThrow("valid_item"))),
        title = cursor.getString(cursor.getColumnIndexOrThrow("title")),
        publisherName = cursor.getString(cursor.getColumnIndexOrThrow("publisher_name")),
        domainName = cursor.getString(cursor.getColumnIndexOrThrow("domain_name")),
        itemType = cursor.getString(cursor.getColumnIndexOrThrow("item_type")),
    )
}
