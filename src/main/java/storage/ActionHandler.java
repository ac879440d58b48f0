package storage;

import java.io.Serializable;
import java.util.Map;

/**
 * The support SDK's key-value storage: typed reads with a default, and writes where a null value removes the key.
 */
public interface ActionHandler {
    void putAll(Map<String, Serializable> map);

    void clear();

    void putSerializable(String key, Serializable value);

    void putString(String key, String value);

    String getString(String key);

    String getString(String key, String defaultValue);

    Boolean getBoolean(String key, Boolean defaultValue);

    Object getObject(String key);

    void putLong(String key, Long value);

    Long getLong(String key, Long defaultValue);

    Float getFloat(String key, Float defaultValue);

    Integer getInt(String key, Integer defaultValue);

    void putBoolean(String key, Boolean value);

    void putFloat(String key, Float value);
}
