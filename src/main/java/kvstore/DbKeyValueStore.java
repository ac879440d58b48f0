/*
 * Keeps each value as Java-serialized bytes in the value column of its key's row, through the
 * database helper. put replaces any row with the same key. putAll does the same for each entry
 * inside one transaction. get reads a row back and deserializes it. remove deletes the key's row,
 * and clear deletes every row.
 */
package kvstore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

import db.KeyValueDbConfig;
import db.KeyValueDbHelper;

/** Keeps each value serialized in a row of the key-value database. */
public class DbKeyValueStore implements KeyValueStore {
    private final KeyValueDbHelper helper;

    public DbKeyValueStore(KeyValueDbHelper helper) {
        this.helper = helper;
    }

    @Override
    public void put(String key, Serializable value) {
        helper.getWritableDatabase().insertWithOnConflict(KeyValueDbConfig.TABLE, null, row(key, value), SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void putAll(Map<String, Serializable> values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Map.Entry<String, Serializable> entry : values.entrySet()) {
                db.insertWithOnConflict(KeyValueDbConfig.TABLE, null, row(entry.getKey(), entry.getValue()), SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Reached only when every entry was written. If row or an insert throws,
            // endTransaction in finally rolls back the whole batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public Object get(String key) {
        try (Cursor cursor = helper.getReadableDatabase().query(KeyValueDbConfig.TABLE, new String[]{KeyValueDbConfig.COLUMN_VALUE},
                KeyValueDbConfig.COLUMN_KEY + "=?", new String[]{key}, null, null, null)) {
            // A missing key returns null, and a value stored as null reads back the same way.
            if (!cursor.moveToFirst()) return null;
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(0)))) {
                return in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                // Bytes that can't be read back, such as those of a class that can't be found,
                // surface as IllegalStateException, an unchecked exception.
                throw new IllegalStateException("Unreadable value of " + key, e);
            }
        }
    }

    @Override
    public void remove(String key) {
        helper.getWritableDatabase().delete(KeyValueDbConfig.TABLE, KeyValueDbConfig.COLUMN_KEY + "=?", new String[]{key});
    }

    @Override
    public void clear() {
        helper.getWritableDatabase().delete(KeyValueDbConfig.TABLE, null, null);
    }

    private static ContentValues row(String key, Serializable value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Try-with-resources closes out, which flushes its buffered data into bytes before
        // toByteArray reads them.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalStateException("Unwritable value of " + key, e);
        }
        ContentValues values = new ContentValues();
        values.put(KeyValueDbConfig.COLUMN_KEY, key);
        values.put(KeyValueDbConfig.COLUMN_VALUE, bytes.toByteArray());
        return values;
    }
}
