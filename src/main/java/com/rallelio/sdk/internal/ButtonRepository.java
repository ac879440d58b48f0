package com.rallelio.sdk.internal;

import android.content.Context;

import com.rallelio.sdk.internal.api.ButtonApi;
import com.rallelio.sdk.internal.browser.CachedBrowserState;
import com.rallelio.sdk.internal.core.Storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** The SDK's data. */
public class ButtonRepository {

    /** How many browser tabs are kept until the app sets its own limit. */
    static final int DEFAULT_BROWSER_STATE_LIMIT = 3;

    private static ButtonRepository instance;

    private final ButtonApi api;
    private final Storage storage;

    /** The browsers the user left, kept as tabs, oldest first. */
    private final List<CachedBrowserState> browserStates = new ArrayList<>();
    private int browserStateLimit = DEFAULT_BROWSER_STATE_LIMIT;

    private ButtonRepository(ButtonApi api, Storage storage) {
        this.api = api;
        this.storage = storage;
    }

    /** The repository of this process, on the API at the base URL kept in the SDK's storage (else the SDK's own). */
    public static synchronized ButtonRepository getInstance(Context context) {
        if (instance == null) {
            Storage storage = new Storage(context.getApplicationContext());
            String baseUrl = storage.getApiBaseUrl();
            instance = new ButtonRepository(baseUrl != null ? new ButtonApi(baseUrl) : new ButtonApi(), storage);
        }
        return instance;
    }

    public ButtonApi getApi() {
        return api;
    }

    public Storage getStorage() {
        return storage;
    }

    /** The browser tabs, newest first. */
    public synchronized List<CachedBrowserState> getCachedBrowserStates() {
        List<CachedBrowserState> states = new ArrayList<>(browserStates);
        Collections.sort(states, Collections.reverseOrder());
        return states;
    }

    /** Keeps the state as the tab of its link (in place of an older one), the oldest tabs dropped over the limit. */
    public synchronized void cacheBrowserState(CachedBrowserState state) {
        for (int i = browserStates.size() - 1; i >= 0; i--) {
            if (Objects.equals(browserStates.get(i).getLink().getBrowserLink(), state.getLink().getBrowserLink())) {
                browserStates.remove(i);
            }
        }
        browserStates.add(state);
        trimBrowserStates();
    }

    public synchronized void removeBrowserState(CachedBrowserState state) {
        browserStates.remove(state);
    }

    public synchronized int getBrowserStateLimit() {
        return browserStateLimit;
    }

    public synchronized void setBrowserStateLimit(int limit) {
        browserStateLimit = limit;
        trimBrowserStates();
    }

    private void trimBrowserStates() {
        Collections.sort(browserStates);
        while (browserStates.size() > Math.max(browserStateLimit, 0)) {
            browserStates.remove(0);
        }
    }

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
