/*
 * Opens the view_history database for Room. createOpenHelper hands Room a delegate that creates or
 * drops the table and its item_type index, runs the builder's callbacks at each stage, and
 * attaches the opened database to the invalidation tracker. clearAllTables empties the table off
 * the main thread.
 */
package flipboard.history

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import viewhistory.ViewHistoryDao
import viewhistory.ViewHistoryDao_Impl

/**
 * The database that Room opens for [ViewHistoryDatabase] (Room.databaseBuilder finds it by this name), written
 * as Room's annotation processor would write it (the build runs no annotation processor: see the README):
 * the view_history table of [ViewHistoryEntity] at version 3, and the callbacks that the builder was given.
 */
class ViewHistoryDatabase_Impl : ViewHistoryDatabase() {
    /**
     * Built on first use, so every caller shares one DAO.
     */
    private val dao by lazy { ViewHistoryDao_Impl(this) }

    override fun getHistoryDao(): ViewHistoryDao = dao

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        val delegate = object : RoomOpenHelper.Delegate(3) {
            override fun createAllTables(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `view_history` (`id` TEXT NOT NULL, `time_viewed` INTEGER NOT NULL, `valid_item` TEXT NOT NULL, `title` TEXT, `publisher_name` TEXT, `domain_name` TEXT, `item_type` TEXT NOT NULL, PRIMARY KEY(`id`))")
                db.execSQL("CREATE INDEX IF NOT EXISTS `type_index` ON `view_history` (`item_type`)")
            }

            override fun dropAllTables(db: SupportSQLiteDatabase) {
                db.execSQL("DROP TABLE IF EXISTS `view_history`")
                // Callbacks hear of a destructive migration only after the table is gone.
                mCallbacks?.forEach { it.onDestructiveMigration(db) }
            }

            override fun onCreate(db: SupportSQLiteDatabase) {
                mCallbacks?.forEach { it.onCreate(db) }
            }

            override fun onOpen(db: SupportSQLiteDatabase) {
                mDatabase = db
                // Set up before the open callbacks run, so the tracker is ready for anything they
                // do.
                internalInitInvalidationTracker(db)
                mCallbacks?.forEach { it.onOpen(db) }
            }

            override fun onValidateSchema(db: SupportSQLiteDatabase) = RoomOpenHelper.ValidationResult(true, null)
        }
        // The same hash serves as identity and legacy hash; Room stores it in the database and
        // refuses to open a file whose stored hash differs from both.
        val helper = RoomOpenHelper(config, delegate, IDENTITY_HASH, IDENTITY_HASH)
        return config.sqliteOpenHelperFactory.create(
            SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(helper).build()
        )
    }

    /**
     * No shadow tables or views; view_history is the only table whose changes reach observers.
     */
    override fun createInvalidationTracker() = InvalidationTracker(this, HashMap(), HashMap(), "view_history")

    override fun clearAllTables() {
        // Throws on the main thread, since the delete, the checkpoint and the VACUUM all block on
        // disk.
        assertNotMainThread()
        val db = openHelper.writableDatabase
        try {
            beginTransaction()
            db.execSQL("DELETE FROM `view_history`")
            setTransactionSuccessful()
        } finally {
            endTransaction()
            db.query("PRAGMA wal_checkpoint(FULL)").close()
            // SQLite refuses VACUUM inside a transaction, so it is skipped while a caller's outer
            // transaction is still open.
            if (!db.inTransaction()) db.execSQL("VACUUM")
        }
    }

    private companion object {
        const val IDENTITY_HASH = "view_history_v3"
    }
}
