/*
 * Holds the support SDK's shared pieces: the service address and platform id given at
 * construction, the preferences passed in, and a parser and a message store that each instance
 * creates for itself. Every getter hands out the same object on every call.
 */
package core;

import conversation.message.MessageParser;
import conversation.message.MessageStore;

/** What the support SDK's messages and requests share: the service's address, the parser, the store and the saved values. */
public class AppContext {
    private final String baseUrl;
    private final String platformId;
    /**
     * Separate AppContext instances share no parser and no stored messages.
     */
    private final MessageParser messageParser = new MessageParser();
    private final MessageStore messageStore = new MessageStore();
    private final Preferences preferences;

    public AppContext(String baseUrl, String platformId, Preferences preferences) {
        this.baseUrl = baseUrl;
        this.platformId = platformId;
        this.preferences = preferences;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getPlatformId() {
        return platformId;
    }

    public MessageParser getMessageParser() {
        return messageParser;
    }

    public MessageStore getMessageStore() {
        return messageStore;
    }

    public Preferences getPreferences() {
        return preferences;
    }
}
