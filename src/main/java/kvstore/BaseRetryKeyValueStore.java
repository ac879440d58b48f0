/*
 * Runs each operation on store. If it throws a RuntimeException, the error is logged, reinitialize
 * is called and the operation runs once more; a second failure reaches the caller. Subclasses set
 * store themselves. withRetry is synchronized, so operations from several threads run one at a
 * time, retries included.
 */
package kvstore;

import java.io.Serializable;
import java.util.Map;

import common.SupportLogger;

/**
 * A store that, when an operation fails, opens its store afresh ({@link #reinitialize()}) and tries once more.
 */
public abstract class BaseRetryKeyValueStore implements KeyValueStore {
    protected KeyValueStore store;

    protected abstract void reinitialize();

    private interface Operation<T> {
        T run(KeyValueStore store);
    }

    private synchronized <T> T withRetry(Operation<T> operation) {
        try {
            return operation.run(store);
        } catch (RuntimeException exception) {
            SupportLogger.error("Helpshift_RetryKeyValue", "Store failed, opening it again", exception);
            reinitialize();
            // Passes the store field again rather than the instance that failed, so the retry uses
            // whatever reinitialize left there.
            return operation.run(store);
        }
    }

    @Override
    public void put(String key, Serializable value) {
        withRetry(store -> { store.put(key, value); return null; });
    }

    @Override
    public void putAll(Map<String, Serializable> values) {
        withRetry(store -> { store.putAll(values); return null; });
    }

    @Override
    public Object get(String key) {
        return withRetry(store -> store.get(key));
    }

    @Override
    public void remove(String key) {
        withRetry(store -> { store.remove(key); return null; });
    }

    @Override
    public void clear() {
        withRetry(store -> { store.clear(); return null; });
    }
}
