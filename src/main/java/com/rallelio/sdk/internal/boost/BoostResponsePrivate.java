package com.rallelio.sdk.internal.boost;

import org.json.JSONObject;

/** The API's answer to a boost view: the boost's id and how many times it has been viewed. */
public class BoostResponsePrivate {

    private final String id;

    private final int views;

    private BoostResponsePrivate(String id, int views) {
        this.id = id;
        this.views = views;
    }

    public static BoostResponsePrivate fromJson(JSONObject object) {
        if (object == null) {
            return null;
        }
        return new BoostResponsePrivate(object.optString("id", null), object.optInt("views"));
    }
}
