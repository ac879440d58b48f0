package com.rallelio.sdk.internal.api.models;

import org.json.JSONObject;

/** A text of the browser's copy as the API sends it: {"text": "..."}. */
public final class TextDTO {

    public final String text;

    private TextDTO(String text) {
        this.text = text;
    }

    public static TextDTO fromJson(JSONObject object) {
        if (object == null) {
            return null;
        }
        return new TextDTO(object.optString("text", null));
    }
}
