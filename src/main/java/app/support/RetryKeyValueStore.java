/*
 * Provides a database-backed store for the retrying key-value base class. The constructor opens a
 * database helper and wraps it in a DbKeyValueStore held in the inherited store field.
 * reinitialize replaces both with fresh instances.
 */
package app.support;

import android.content.Context;

import common.SupportLogger;
import db.KeyValueDbConfig;
import db.KeyValueDbHelper;
import kvstore.BaseRetryKeyValueStore;
import kvstore.DbKeyValueStore;

class RetryKeyValueStore
extends BaseRetryKeyValueStore {
    /**
     * Kept so that reinitialize can build a new helper after construction.
     */
    private final Context context;
    private KeyValueDbHelper dbHelper;

    RetryKeyValueStore(Context context) {
        this.context = context;
        KeyValueDbHelper helper = new KeyValueDbHelper(context, new KeyValueDbConfig());
        this.dbHelper = helper;
        this.store = new DbKeyValueStore(helper);
    }

    // Closes the current database helper and opens a fresh one.
    @Override
    protected void reinitialize() {
        try {
            KeyValueDbHelper oldHelper = this.dbHelper;
            if (oldHelper != null) {
                oldHelper.close();
            }
        }
        catch (Exception exception) {
            SupportLogger.error("Helpshift_RetryKeyValue", "Error in closing DB", exception);
        }
        KeyValueDbHelper newHelper = new KeyValueDbHelper(this.context, new KeyValueDbConfig());
        this.dbHelper = newHelper;
        // The store is rebuilt on the new helper so it does not keep using the closed one.
        this.store = new DbKeyValueStore(newHelper);
    }
}
