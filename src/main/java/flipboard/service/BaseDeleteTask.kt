package flipboard.service

import android.database.sqlite.SQLiteDatabase

/** A task that deletes rows from one table of the users database, run with [run] on that table. */
abstract class BaseDeleteTask {
    private lateinit var db: SQLiteDatabase
    private lateinit var table: String

    abstract fun execute()

    fun run(db: SQLiteDatabase, table: String) {
        this.db = db
        this.table = table
        execute()
    }

    /** Deletes the rows of the task's table matching [where]; returns the number deleted. */
    protected fun delete(where: String, args: Array<String>): Int = db.delete(table, where, args)
}
