package flipboard.service

import android.database.Cursor

/** An object stored as a row of a table of the users database. */
interface DatabaseRow {
    fun tableName(): String
    fun rowId(): Int
}

/** The current row of a query on the users database, read by column name. */
class DataHolder(private val cursor: Cursor) {
    fun getBlob(column: String): ByteArray? {
        val index = cursor.getColumnIndexOrThrow(column)
        return if (cursor.isNull(index)) null else cursor.getBlob(index)
    }

    fun getInt(column: String): Int = cursor.getInt(cursor.getColumnIndexOrThrow(column))
}
