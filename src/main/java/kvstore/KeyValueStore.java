/*
 * Serializable values stored by string key. get returns Object, so callers cast the result.
 */
package kvstore;

import java.io.Serializable;
import java.util.Map;

/** Values stored by key. */
public interface KeyValueStore {
    void put(String key, Serializable value);

    void putAll(Map<String, Serializable> values);

    Object get(String key);

    void remove(String key);

    void clear();
}
