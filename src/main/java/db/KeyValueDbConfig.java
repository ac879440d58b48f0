package db;

/** The key-value database of the support SDK: its file, version and table. */
public class KeyValueDbConfig {
    public static final String TABLE = "key_value_store";
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_VALUE = "value";

    public String getName() {
        return "__hs__kv_store";
    }

    public int getVersion() {
        return 1;
    }

    public String getCreateStatement() {
        return "CREATE TABLE " + TABLE + " (" + COLUMN_KEY + " TEXT PRIMARY KEY NOT NULL, " + COLUMN_VALUE + " BLOB NOT NULL)";
    }
}
