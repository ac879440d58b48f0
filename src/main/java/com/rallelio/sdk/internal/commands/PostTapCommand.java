/*
 * Sends a tap for a source token and campaign through ButtonApi after the authenticated-command
 * step, and returns the raw JSON reply unchanged.
 */
package com.rallelio.sdk.internal.commands;

import com.rallelio.sdk.internal.api.ButtonApi;
import com.rallelio.sdk.internal.core.FailableReceiver;
import com.rallelio.sdk.internal.core.Storage;

import org.json.JSONObject;

public class PostTapCommand extends AuthenticatedCommand<JSONObject> {

    /**
     * This is the same ButtonApi that is passed to the parent constructor, and execute posts
     * through this field.
     */
    private final ButtonApi api;

    private final String sourceToken;

    private final String campaignId;

    public PostTapCommand(ButtonApi api,
                          Storage storage,
                          String sourceToken,
                          String campaignId,
                          FailableReceiver<JSONObject> receiver) {
        super(api, storage, receiver);
        this.api = api;
        this.sourceToken = sourceToken;
        this.campaignId = campaignId;
    }

    @Override
    public JSONObject execute() throws Exception {
        super.execute();

        return api.postTap(sourceToken, campaignId);
    }

    @Override
    public String key() {
        // All tap commands share this fixed key, whatever source token or campaign they carry.
        return PostTapCommand.class.getSimpleName();
    }
}
