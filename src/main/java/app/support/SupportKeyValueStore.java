/*
 * Implements the ActionHandler storage interface over a BackedKeyValueStore, which wraps a
 * RetryKeyValueStore and a fixed set of key names. Every single-value put method goes through
 * writeValue, so putting null deletes the key. Each typed getter casts whatever is stored and
 * returns the caller's default when the store gives back null.
 */
package app.support;

import android.content.Context;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kvstore.BackedKeyValueStore;
import kvstore.KeyValueStore;
import storage.ActionHandler;

public class SupportKeyValueStore
implements ActionHandler {
    private KeyValueStore store;

    public SupportKeyValueStore(Context context) {
        // The backed store receives the key set built by allowedKeys; what it does with keys
        // outside that set is decided inside BackedKeyValueStore.
        BackedKeyValueStore backedStore = new BackedKeyValueStore(new RetryKeyValueStore(context), this.allowedKeys());
        this.store = backedStore;
    }

    /**
     * A new set is built on each call; the constructor calls it once.
     */
    private Set<String> allowedKeys() {
        return new HashSet<String>(Arrays.asList("sdkLanguage", "disableInAppConversation", "debugLogLimit", "enableTypingIndicatorAgent", "enableTypingIndicator", "fullPrivacy", "showConversationInfoScreen", "runtimeVersion", "sdkType", "disableAppLaunchEvent", "pluginVersion", "profileFormEnable", "requireNameAndEmail", "requireEmail", "hideNameAndEmail", "gotoConversationAfterContactUs", "showSearchOnNewConversation", "supportNotificationChannelId", "notificationIconId", "notificationLargeIconId", "app_reviewed", "defaultFallbackLanguageEnable", "conversationGreetingMessage", "conversationalIssueFiling", "showConversationResolutionQuestion", "showConversationResolutionQuestionAgent", "allowUserAttachments", "server_time_delta", "disableHelpshiftBrandingAgent", "disableHelpshiftBranding", "periodicReviewEnabled", "periodicReviewInterval", "periodicReviewType", "customerSatisfactionSurvey", "showConversationHistoryAgent", "enableDefaultConversationalFiling", "avatarTemplateUrl", "headerImageLocalPath", "agentFallbackImageLocalPath", "botFallbackImageLocalPath", "headerText"));
    }

    // A null value removes the key instead of storing it.
    private void writeValue(String key, Serializable value) {
        if (value == null) {
            this.store.remove(key);
            return;
        }
        this.store.put(key, value);
    }

    @Override
    public void putAll(Map<String, Serializable> map) {
        // The map goes straight to the store without passing through writeValue, so null values in
        // it are not turned into removals here.
        this.store.putAll(map);
    }

    @Override
    public void clear() {
        this.store.clear();
    }

    @Override
    public void putSerializable(String key, Serializable value) {
        this.writeValue(key, value);
    }

    @Override
    public void putString(String key, String value) {
        this.writeValue(key, value);
    }

    @Override
    public String getString(String key) {
        // Unlike the overload with a default, this returns null for an absent key. A stored value
        // that is not a String throws ClassCastException.
        return (String)this.store.get(key);
    }

    @Override
    public Boolean getBoolean(String key, Boolean defaultValue) {
        Boolean value;
        // For example, a stored Boolean true returns true, while an absent key returns
        // defaultValue, which may itself be null.
        if ((value = (Boolean)this.store.get(key)) != null) return value;
        return defaultValue;
    }

    @Override
    public Object getObject(String key) {
        return this.store.get(key);
    }

    @Override
    public void putLong(String key, Long value) {
        this.writeValue(key, value);
    }

    @Override
    public Long getLong(String key, Long defaultValue) {
        Long value;
        // The cast does not widen, so a value stored as an Integer throws ClassCastException here
        // instead of becoming a Long.
        if ((value = (Long)this.store.get(key)) != null) return value;
        return defaultValue;
    }

    @Override
    public Float getFloat(String key, Float defaultValue) {
        Float value;
        // A value stored as a Double would likewise fail this cast rather than be converted.
        if ((value = (Float)this.store.get(key)) != null) return value;
        return defaultValue;
    }

    @Override
    public String getString(String key, String defaultValue) {
        String value;
        if ((value = (String)this.store.get(key)) != null) return value;
        return defaultValue;
    }

    @Override
    public Integer getInt(String key, Integer defaultValue) {
        Integer value;
        if ((value = (Integer)this.store.get(key)) != null) return value;
        return defaultValue;
    }

    @Override
    public void putBoolean(String key, Boolean value) {
        this.writeValue(key, value);
    }

    @Override
    public void putFloat(String key, Float value) {
        this.writeValue(key, value);
    }
}
