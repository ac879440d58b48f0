/*
 * Defines the Room database for the `view_history` table at schema version 3, with one lazily
 * built instance. Each time the database opens, a callback replaces an after-insert trigger that
 * keeps only the newest rows by `time_viewed`. The 1→2 migration adds denormalised columns and
 * fills them, and the 2→3 migration recomputes `publisher_name`. Both fill their columns through
 * `updateItems`, which re-parses the JSON item stored in each row and deletes any row it could not
 * update.
 */
package flipboard.history

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteProgram
import androidx.sqlite.db.SupportSQLiteQuery
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import util.logNonFatal
import app.viewhistory.ValidItemJsonConverter
import viewhistory.ViewHistoryDao
import app.viewhistory.ViewHistoryHelper

@Database(entities = [ViewHistoryEntity::class], version = 3)
abstract class ViewHistoryDatabase : RoomDatabase() {
    abstract fun getHistoryDao(): ViewHistoryDao

    companion object {
        // Keeps only the most recently viewed items, up to the configured maximum
        private val TRIM_TRIGGER_SQL = """
            CREATE TRIGGER IF NOT EXISTS trim_view_history_table AFTER INSERT ON view_history
            BEGIN
            DELETE FROM view_history WHERE id NOT IN (SELECT id FROM view_history ORDER BY time_viewed DESC LIMIT ${AppConfig.get().historyMaxItemCount});
            END;
        """.trimIndent()

        /**
         * A plain query with no bound arguments, so `updateItems` can get a cursor over every row,
         * including its `id` and `valid_item`.
         */
        private val VIEW_HISTORY_QUERY = object : SupportSQLiteQuery {
            override fun bindTo(statement: SupportSQLiteProgram) {}

            override fun getSql(): String = "SELECT * FROM view_history"

            override fun getArgCount(): Int = 0
        }

        /**
         * The trigger limit is read from `AppConfig` once, when the companion initialises.
         * Dropping the old trigger before creating it ensures a trigger left by an earlier run
         * with a different limit is replaced, since `IF NOT EXISTS` alone would keep the old one.
         */
        private val TRIGGER_CALLBACK = object : RoomDatabase.Callback() {
            override fun onOpen(db: SupportSQLiteDatabase) {
                super.onOpen(db)
                db.execSQL("DROP TRIGGER IF EXISTS trim_view_history_table")
                db.execSQL(TRIM_TRIGGER_SQL)
            }
        }

        /**
         * `item_type` needs a default because SQLite cannot add a `NOT NULL` column to existing
         * rows without one. The schema changes are committed in their own transaction before
         * `updateItems` opens another one for the row data.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.beginTransaction()
                database.execSQL("ALTER TABLE view_history ADD COLUMN title TEXT DEFAULT(null)")
                database.execSQL("ALTER TABLE view_history ADD COLUMN publisher_name TEXT DEFAULT(null)")
                database.execSQL("ALTER TABLE view_history ADD COLUMN domain_name TEXT DEFAULT(null)")
                database.execSQL("ALTER TABLE view_history ADD COLUMN item_type TEXT NOT NULL DEFAULT ''")
                database.execSQL("CREATE INDEX type_index ON view_history(item_type)")
                database.setTransactionSuccessful()
                database.endTransaction()
                updateItems(database) { contentValues, validItem ->
                    contentValues.put("title", ViewHistoryHelper.getItemTitle(validItem))
                    contentValues.put("publisher_name", ViewHistoryHelper.getAuthorOrSourceTitle(validItem))
                    contentValues.put("domain_name", validItem.sourceDomain)
                    contentValues.put("item_type", validItem.type)
                }
            }
        }

        /**
         * The schema is unchanged, and only `publisher_name` is recomputed. Rows whose item fails
         * to parse are still deleted by `updateItems`.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                updateItems(database) { contentValues, validItem ->

                    contentValues.put("publisher_name", ViewHistoryHelper.getAuthorOrSourceTitle(validItem))
                }
            }
        }

        // Recomputes columns from each row's stored item; rows that could not be updated are deleted
        private fun updateItems(db: SupportSQLiteDatabase, updater: (ContentValues, ValidItem<FeedItem>) -> Unit) {
            // One `ContentValues` is reused, and it is cleared for each row so values from the
            // previous row never leak into the next one. A row whose read, parse or update throws
            // is logged and its id is not recorded, so the delete below removes it. Example: for
            // rows a, b and c where b fails to parse, the list is [a, c] and b is deleted.
            ContentValues().let { contentValues ->
                db.query(VIEW_HISTORY_QUERY).use { cursor ->
                    db.beginTransaction()

                    val validItemConverter = ValidItemJsonConverter()
                    val updatedIdList = mutableListOf<String>()
                    while (cursor.moveToNext()) {
                        try {
                            val id = cursor.getString(cursor.getColumnIndexOrThrow("id"))
                            val validItem = validItemConverter.parseValidItem(cursor.getString(cursor.getColumnIndex("valid_item")))

                            contentValues.clear()
                            updater(contentValues, validItem)

                            // Under `CONFLICT_IGNORE` an update that is ignored does not throw, so
                            // that row's id is still recorded and the row is kept.
                            db.update("view_history", SQLiteDatabase.CONFLICT_IGNORE, contentValues, "id=?", arrayOf(id))
                            updatedIdList += id
                        } catch (e: Exception) {
                            logNonFatal(e)
                        }
                    }
                    val selectionArgs: Array<String>
                    val whereClause: String
                    if (updatedIdList.isNotEmpty()) {
                        // For n ids this builds n placeholders; n=3 gives "id NOT IN (?,?,?)". The
                        // else branch is needed because `repeat` with a count of -1 would throw.
                        whereClause = "id NOT IN (" + "?,".repeat(updatedIdList.size - 1) + "?)"
                        selectionArgs = updatedIdList.toTypedArray()
                        db.delete("view_history", whereClause, selectionArgs)
                    } else {
                        db.execSQL("DELETE FROM view_history")
                    }

                    db.setTransactionSuccessful()
                    db.endTransaction()
                }
            }
        }

        /**
         * Built on the first `getInstance` call with the application context. Kotlin's default
         * `lazy` is synchronised, so concurrent callers share one instance.
         */
        private val databaseLazy = lazy {
            Room
                    .databaseBuilder(FlipboardManager.instance.context, ViewHistoryDatabase::class.java, "view_history_database")
                    .addCallback(TRIGGER_CALLBACK)
                    .addMigrations(MIGRATION_1_2)
                    .addMigrations(MIGRATION_2_3)
                    .build()
        }

        fun getInstance(): ViewHistoryDatabase {
            return databaseLazy.value
        }
    }
}
