/*
 * Lazily builds one shared CoreProvider holding a SupportKeyValueStore over the app context,
 * handed out through the ActionHandler type.
 */
package common;

import app.support.SupportKeyValueStore;
import flipboard.service.FlipboardManager;
import storage.ActionHandler;

/** The support SDK's shared parts, made once for the app. */
public final class CoreProvider {
    private static CoreProvider instance;
    private final ActionHandler keyValueStorage;

    private CoreProvider(ActionHandler keyValueStorage) {
        this.keyValueStorage = keyValueStorage;
    }

    /**
     * Synchronized so racing first calls build only one instance; that first call reads
     * FlipboardManager's app context.
     */
    public static synchronized CoreProvider get() {
        if (instance == null) {
            instance = new CoreProvider(new SupportKeyValueStore(FlipboardManager.getInstance().getAppContext()));
        }
        return instance;
    }

    public ActionHandler getKeyValueStorage() {
        return keyValueStorage;
    }
}
