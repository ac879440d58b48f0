/*
 * Posts browser activity to ButtonApi as an authenticated command, together with a source token,
 * campaign id, merchant org id and flags. The JSON reply's "object" member is read into a
 * BrowserActivityResponseDTO and mapped to the BrowserActivityResponse handed to the receiver.
 */
package com.rallelio.sdk.internal.commands;

import com.rallelio.sdk.internal.api.ButtonApi;
import com.rallelio.sdk.internal.api.models.BrowserActivityResponseDTO;
import com.rallelio.sdk.internal.core.FailableReceiver;
import com.rallelio.sdk.internal.core.Storage;
import com.rallelio.sdk.internal.models.BrowserActivityResponse;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class PostBrowserActivityCommand extends AuthenticatedCommand<BrowserActivityResponse> {

    private final String url;

    private final String sourceToken;

    private final String campaignId;

    private final String merchantOrgId;

    private final List<String> flags;

    private final JSONObject browserActivity;

    public PostBrowserActivityCommand(
            String url,
            String sourceToken,
            String campaignId,
            String merchantOrgId,
            List<String> flags,
            JSONObject browserActivity,
            ButtonApi api,
            Storage storage,
            FailableReceiver<BrowserActivityResponse> receiver
    ) {
        super(api, storage, receiver);
        this.url = url;
        this.sourceToken = sourceToken;
        this.campaignId = campaignId;
        this.merchantOrgId = merchantOrgId;
        this.flags = flags;
        this.browserActivity = browserActivity;
    }

    @Override
    public BrowserActivityResponse execute() throws Exception {
        // Runs the AuthenticatedCommand step before the post. Its return value is ignored, and any
        // exception it throws stops the request from being sent.
        super.execute();

        // getJSONObject throws a JSONException when the reply has no "object" member or that
        // member is not an object. The exception leaves execute as a failure.
        BrowserActivityResponseDTO responseDTO = BrowserActivityResponseDTO.fromJson(
                mApi.postBrowserActivity(url, sourceToken, campaignId, merchantOrgId, flags, browserActivity)
                        .getJSONObject("object")
        );

        return BrowserActivityResponse.fromDTO(responseDTO);
    }

    @Override
    public String key() {
        // The random UUID suffix gives every instance its own key, so no two browser-activity
        // posts share one, unlike the fixed class-name keys of the other commands here.
        return PostBrowserActivityCommand.class.getSimpleName() + "-" + UUID.randomUUID();
    }
}
