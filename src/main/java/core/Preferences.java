package core;

import java.io.Serializable;

import kvstore.KeyValueStore;

/** The support SDK's saved values, kept in a key-value store. */
public class Preferences {
    private final KeyValueStore store;

    public Preferences(KeyValueStore store) {
        this.store = store;
    }

    public Object read(String key) {
        return store.get(key);
    }

    public void write(String key, Serializable value) {
        store.put(key, value);
    }
}
