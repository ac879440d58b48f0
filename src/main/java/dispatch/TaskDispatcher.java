package dispatch;

import android.os.Handler;
import android.os.Looper;

import storage.ActionHandler;

/** Runs the support SDK's work on the main thread, and reads its settings. */
public class TaskDispatcher {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Settings settings;

    public TaskDispatcher(ActionHandler storage) {
        this.settings = new Settings(storage);
    }

    public void post(Task2 task) {
        handler.post(task::run);
    }

    public Settings settings() {
        return settings;
    }

    /** The SDK's settings, as kept in its key-value storage. */
    public static class Settings {
        private final ActionHandler storage;

        Settings(ActionHandler storage) {
            this.storage = storage;
        }

        public boolean getBoolean(String key) {
            return storage.getBoolean(key, false);
        }
    }
}
