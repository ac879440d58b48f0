package app;

import storage.ActionHandler;

/** What the support SDK's parts share: the session with the support server. */
public class AppContext {
    private final Session session;

    public AppContext(ActionHandler storage) {
        this.session = new Session(storage);
    }

    public Session getSession() {
        return session;
    }

    public static class Session {
        private final ActionHandler storage;

        Session(ActionHandler storage) {
            this.storage = storage;
        }

        /** How far the server's clock is ahead of the device's, in milliseconds. */
        public long getTimeOffset() {
            return storage.getLong("server_time_delta", 0L);
        }
    }
}
