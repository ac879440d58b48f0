/*
 * Builds an authenticated command that posts a view of the boost identified by boostViewId and
 * turns the reply into a BoostResponsePrivate for the receiver. Call execute to run the request;
 * key() gives each boost view its own identity.
 */
package com.rallelio.sdk.internal.boost;

import com.rallelio.sdk.internal.api.ButtonApi;
import com.rallelio.sdk.internal.commands.AuthenticatedCommand;
import com.rallelio.sdk.internal.core.FailableReceiver;
import com.rallelio.sdk.internal.core.Storage;

import org.json.JSONObject;

public class PostBoostViewCommand extends AuthenticatedCommand<BoostResponsePrivate> {

    private final ButtonApi buttonApi;
    private final String boostViewId;
    
    public PostBoostViewCommand(ButtonApi buttonApi, Storage storage, String boostViewId, FailableReceiver<BoostResponsePrivate> receiver) {
        super(buttonApi, storage, receiver);

        this.buttonApi = buttonApi;
        this.boostViewId = boostViewId;
    }

    @Override
    public BoostResponsePrivate execute() throws Exception {
        // The parent's execute step runs before the request is sent.
        super.execute();

        JSONObject boostJson = buttonApi.postBoostView(boostViewId);
        // A missing reply, or one without an "object" field, passes null to fromJson.
        if (boostJson != null) {
            boostJson = boostJson.optJSONObject("object");
        }

        return BoostResponsePrivate.fromJson(boostJson);
    }

    @Override
    public String key() {
        // For example, id "v1" gives the key "PostBoostViewCommand+v1".
        return PostBoostViewCommand.class.getSimpleName() + "+" + boostViewId;
    }
}
