package kvstore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Writes through to the store behind it, and keeps the values of the keys it is given in memory, so that those are
 * read without going to the store again.
 */
public class BackedKeyValueStore implements KeyValueStore {
    private final KeyValueStore backing;
    private final Set<String> cachedKeys;
    private final Map<String, Object> cache = new HashMap<>();

    public BackedKeyValueStore(KeyValueStore backing, Set<String> cachedKeys) {
        this.backing = backing;
        this.cachedKeys = cachedKeys;
    }

    @Override
    public synchronized void put(String key, Serializable value) {
        backing.put(key, value);
        if (cachedKeys.contains(key)) cache.put(key, value);
    }

    @Override
    public synchronized void putAll(Map<String, Serializable> values) {
        backing.putAll(values);
        for (Map.Entry<String, Serializable> entry : values.entrySet()) {
            if (cachedKeys.contains(entry.getKey())) cache.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public synchronized Object get(String key) {
        if (cache.containsKey(key)) return cache.get(key);
        Object value = backing.get(key);
        if (cachedKeys.contains(key)) cache.put(key, value);
        return value;
    }

    @Override
    public synchronized void remove(String key) {
        backing.remove(key);
        cache.remove(key);
    }

    @Override
    public synchronized void clear() {
        backing.clear();
        cache.clear();
    }
}
