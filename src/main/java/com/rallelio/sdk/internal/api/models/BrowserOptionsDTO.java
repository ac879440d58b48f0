/*
 * Turns browser-options JSON into a theme and optional copy text. fromJson hands the "theme" and
 * "copy" objects to the nested parsers, so a missing section falls back to the default colours for
 * the theme and to null for the copy.
 */
package com.rallelio.sdk.internal.api.models;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class BrowserOptionsDTO {

    /**
     * Never null when built by fromJson, since both of its paths create a ThemeDTO.
     */
    public ThemeDTO themeDTO;
    /**
     * Null when the input, its "copy" object or that object's "title" key is missing.
     */
    public CopyDTO copyDTO;

    private BrowserOptionsDTO(ThemeDTO themeDTO, CopyDTO copyDTO) {
        this.themeDTO = themeDTO;
        this.copyDTO = copyDTO;
    }

    public static BrowserOptionsDTO fromJson(JSONObject object) throws JSONException {
        if (object == null) {
            return new BrowserOptionsDTO(new ThemeDTO(ThemeDTO.DEFAULT_PRIMARY, ThemeDTO.DEFAULT_TINT), null);
        }
        return new BrowserOptionsDTO(ThemeDTO.fromJson(object.optJSONObject("theme")),
                CopyDTO.fromJson(object.optJSONObject("copy")));
    }

    public static class ThemeDTO {
        public static final String DEFAULT_PRIMARY = "#EFF6FF", DEFAULT_TINT = "#0077FF";

        public final String primaryColor;
        public final String tintColor;

        private ThemeDTO(String primaryColor, String tintColor) {
            this.primaryColor = primaryColor;
            this.tintColor = tintColor;
        }

        public static ThemeDTO fromJson(JSONObject object) {
            if (object == null) {
                return new ThemeDTO(DEFAULT_PRIMARY, DEFAULT_TINT);
            }
            // Each key falls back on its own, so {"tint_color":"#000000"} yields primary #EFF6FF
            // with tint #000000.
            return new ThemeDTO(object.optString("primary_color", DEFAULT_PRIMARY),
                    object.optString("tint_color", DEFAULT_TINT));
        }
    }

    public static class CopyDTO {
        public final TextDTO title;
        public final TextDTO subtitle;

        private CopyDTO(TextDTO title, TextDTO subtitle) {
            this.title = title;
            this.subtitle = subtitle;
        }

        public static CopyDTO fromJson(JSONObject object) throws JSONException {
            // Only "title" is required; "subtitle" is not checked, so optJSONObject may pass null
            // for it to TextDTO.fromJson.
            if (object == null || !object.has("title")) {
                return null;
            }
            return new CopyDTO(TextDTO.fromJson(object.optJSONObject("title")),
                               TextDTO.fromJson(object.optJSONObject("subtitle")));
        }
    }
}
