package com.rallelio.sdk.internal;

import java.util.HashMap;
import java.util.Map;

/** The SDK's data. */
public class ButtonRepository {

    /** The scripts parsed in this run, by the key of the command that parsed them. */
    public static class InMemoryCache {
        private final Map<String, String> scripts = new HashMap<>();
        private String pubRef;

        public synchronized String getScript(String key) {
            return scripts.get(key);
        }

        public synchronized void cacheScript(String key, String script) {
            scripts.put(key, script);
        }

        /** The publisher reference the app configured the browser with ({@code BrowserConfig.getPubRef()}). */
        public synchronized String getPubRef() {
            return pubRef;
        }

        public synchronized void setPubRef(String pubRef) {
            this.pubRef = pubRef;
        }
    }
}
