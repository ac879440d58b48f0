/*
 * Creates and opens the SQLite database that KeyValueDbConfig names and versions, building its
 * single table from the config's create statement on first creation.
 */
package db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Opens the key-value database that {@link KeyValueDbConfig} describes. */
public class KeyValueDbHelper extends SQLiteOpenHelper {
    private final KeyValueDbConfig config;

    public KeyValueDbHelper(Context context, KeyValueDbConfig config) {
        super(context, config.getName(), null, config.getVersion());
        this.config = config;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(config.getCreateStatement());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version step drops the table with all its stored pairs and then recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS " + KeyValueDbConfig.TABLE);
        onCreate(db);
    }
}
