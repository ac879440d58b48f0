/*
 * Builds a JSON event from a name, a promotion source token and property pairs, then submits an
 * AuthenticatedCommand to a single-thread executor; the command posts the event through ButtonApi
 * and logs whether it went out. The event is built on the caller's thread, so its time is when
 * tracking was asked for, not when it was sent.
 */
package com.rallelio.sdk.internal.events;

import com.rallelio.sdk.internal.api.ButtonApi;
import com.rallelio.sdk.internal.commands.AuthenticatedCommand;
import com.rallelio.sdk.internal.core.FailableReceiver;
import com.rallelio.sdk.internal.core.Storage;
import com.rallelio.sdk.internal.functional.Pair;
import com.rallelio.sdk.internal.util.ButtonLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends the SDK's events (what the user did in its browser and tabs) to the API, one by one, in the background. */
public class EventTracker {

    private static final String TAG = EventTracker.class.getSimpleName();

    private final ButtonApi api;
    private final Storage storage;
    /**
     * One worker thread, so events are posted in the order they were tracked and never two at
     * once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public EventTracker(ButtonApi api, Storage storage) {
        this.api = api;
        this.storage = storage;
    }

    /** Sends the event {@code name} of the promotion that {@code sourceToken} names, with its properties. */
    @SafeVarargs
    public final void trackEventWithPromotionSourceToken(final String name, String sourceToken,
                                                         Pair<String, Object>... properties) {
        final JSONObject event = new JSONObject();
        try {
            JSONObject value = new JSONObject();
            for (Pair<String, Object> property : properties) {
                // A null value becomes JSONObject.NULL so the key is kept; org.json's put with a
                // null value would drop it.
                value.put(property.first, property.second != null ? property.second : JSONObject.NULL);
            }
            event.put("name", name);
            event.put("promotion_source_token", sourceToken != null ? sourceToken : JSONObject.NULL);
            event.put("time", System.currentTimeMillis());
            event.put("value", value);
        } catch (JSONException e) {
            ButtonLog.warn(TAG, "Could not build event " + name + ": " + e.getMessage());
            // A JSON error drops the event without queuing anything.
            return;
        }
        executor.execute(new AuthenticatedCommand<JSONObject>(api, storage, new FailableReceiver<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                ButtonLog.verboseFormat(TAG, "Event %s sent", name);
            }

            @Override
            public void onError(Throwable error) {
                ButtonLog.warn(TAG, "Could not send event " + name + ": " + error.getMessage());
            }
        }) {
            @Override
            public JSONObject execute() throws Exception {
                // AuthenticatedCommand's own execute runs first; an exception from it or from
                // postEvent reaches onError through Command.run.
                super.execute();
                return mApi.postEvent(event);
            }

            @Override
            public String key() {
                // The key carries the event name, so events of the same name share a key.
                return "PostEventCommand-" + name;
            }
        });
    }
}
