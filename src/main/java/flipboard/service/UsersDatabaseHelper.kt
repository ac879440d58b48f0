/*
 * Opens the users-v6.db SQLite database at the given version. On a fresh file it creates the table
 * described by the table argument, plus accounts, sections and userstate. On upgrade it branches
 * only on oldVersion, and newVersion is ignored. Each branch adds everything that later versions
 * added and then drops the old boards table, so one branch covers every step from its version on.
 * Old versions outside 4 through 9 run nothing.
 */
package flipboard.service

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import app.ui.Logger
import app.ui.logNonFatal

/**
 * SQLiteOpenHelper calls onCreate for a new database and onUpgrade when the stored version is
 * lower than the version given here.
 */
internal class UsersDatabaseHelper(version: Int, private val table: String, context: Context?) :
    SQLiteOpenHelper(context, "users-v6.db", null, version) {

    // ON CREATE
    override fun onCreate(db: SQLiteDatabase) {
        // The table argument forms the whole rest of CREATE TABLE, so it must carry its own column
        // list, not just a name.
        db.execSQL("CREATE TABLE $table")
        db.execSQL("CREATE TABLE accounts(id INTEGER PRIMARY KEY, uid TEXT, service TEXT, serviceId TEXT, name TEXT, screenName TEXT, email TEXT, image TEXT, profile TEXT, metaData BLOB, descriptor BLOB)")
        db.execSQL("CREATE TABLE sections(id INTEGER PRIMARY KEY, uid TEXT, service TEXT, sectionId TEXT, remoteId TEXT, title TEXT, image TEXT, private BOOL, unreadRemoteId TEXT, items BLOB, tocItem BLOB, pos INTEGER DEFAULT 0, metaData BLOB, descriptor BLOB)")
        db.execSQL("CREATE TABLE userstate(id INTEGER PRIMARY KEY, uid TEXT, state BLOB, syncNeeded INTEGER DEFAULT 0, lastRefresh INTEGER DEFAULT 0)")
    }

    // ON UPGRADE
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The branches do not fall through, so each later step is copied into every earlier
        // branch. A step for a new version must be added to all of them. For example, old version
        // 5 gets the two descriptor columns, the table and the boards drop.
        when (oldVersion) {
            4 -> {
                // From version 4 both sections and accounts lack metaData and descriptor, which
                // onCreate includes.
                db.execSQL("ALTER TABLE sections ADD COLUMN metaData BLOB")
                db.execSQL("ALTER TABLE accounts ADD COLUMN metaData BLOB")
                if (Logger.root.isEnabled()) Log.i(Logger.tag(), "Added metaData BLOBs to accounts and sections")
                db.execSQL("ALTER TABLE sections ADD COLUMN descriptor BLOB")
                if (Logger.root.isEnabled()) Log.i(Logger.tag(), "Added descriptor to sections")
                db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                if (Logger.root.isEnabled()) Log.i(Logger.tag(), "Added descriptor to accounts")
                // A SQLException here is reported as non-fatal and the upgrade goes on to drop
                // boards; failures in the ALTER statements are not caught.
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + table)
                    if (Logger.root.isEnabled()) Log.i(Logger.tag(), "Added magazines table")
                } catch (e: SQLException) {
                    logNonFatal(e)
                }
                // IF EXISTS makes this drop a no-op once boards is gone.
                db.execSQL("DROP TABLE IF EXISTS boards")
            }
            5 -> {
                // From version 5 only the descriptor columns and the table remain to add.
                db.execSQL("ALTER TABLE sections ADD COLUMN descriptor BLOB")
                if (Logger.root.isEnabled()) Log.i(Logger.tag(), "Added descriptor to sections")
                db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                if (Logger.root.isEnabled()) Log.i(Logger.tag(), "Added descriptor to accounts")
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + table)
                    if (Logger.root.isEnabled()) Log.i(Logger.tag(), "Added magazines table")
                } catch (e: SQLException) {
                    logNonFatal(e)
                }
                db.execSQL("DROP TABLE IF EXISTS boards")
            }
            6 -> {
                // From version 6 only accounts still needs descriptor.
                db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                if (Logger.root.isEnabled()) Log.i(Logger.tag(), "Added descriptor to accounts")
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + table)
                    if (Logger.root.isEnabled()) Log.i(Logger.tag(), "Added magazines table")
                } catch (e: SQLException) {
                    logNonFatal(e)
                }
                db.execSQL("DROP TABLE IF EXISTS boards")
            }
            7 -> {
                // From version 7 only the table and the boards drop remain.
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + table)
                    if (Logger.root.isEnabled()) Log.i(Logger.tag(), "Added magazines table")
                } catch (e: SQLException) {
                    logNonFatal(e)
                }
                db.execSQL("DROP TABLE IF EXISTS boards")
            }
            8, 9 -> {
                // Versions 8 and 9 only drop boards.
                db.execSQL("DROP TABLE IF EXISTS boards")
            }
        }
    }
}
