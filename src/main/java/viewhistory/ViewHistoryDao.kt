package viewhistory

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import app.viewhistory.ViewHistoryEntry

/** Access to the view history table. */
@Dao
interface ViewHistoryDao {
    /** Stores [entry]; viewing an item again replaces its earlier entry. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: ViewHistoryEntry)
}
