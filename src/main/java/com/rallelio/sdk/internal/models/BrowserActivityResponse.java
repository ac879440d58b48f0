/*
 * Wraps one browser-activity rule: a URL, how that URL is matched, and a script string. Instances
 * come either from the API DTO through fromDTO or from a Parcel through CREATOR. Both paths turn
 * the match type from a string into a MatchType with MatchType.getType. writeToParcel turns it
 * back into a string, so the fields can be passed across Android process or component boundaries.
 */
package com.rallelio.sdk.internal.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.rallelio.sdk.internal.api.models.BrowserActivityResponseDTO;
import com.rallelio.sdk.internal.purchasepath.PageViewDTO.MatchType;

public final class BrowserActivityResponse implements Parcelable {

    public static final Creator<BrowserActivityResponse> CREATOR = new Creator<BrowserActivityResponse>() {
        @Override
        public BrowserActivityResponse createFromParcel(Parcel in) {
            return new BrowserActivityResponse(in);
        }

        @Override
        public BrowserActivityResponse[] newArray(int size) {
            return new BrowserActivityResponse[size];
        }
    };

    private final String url;
    private final MatchType matchType;
    private final String script;

    private BrowserActivityResponse(String url, MatchType matchType, String script) {
        this.url = url;
        this.matchType = matchType;
        this.script = script;
    }

    /**
     * A null DTO yields null rather than an empty response, so callers must null-check the result.
     */
    public static BrowserActivityResponse fromDTO(BrowserActivityResponseDTO dto) {
        if (dto == null) {
            return null;
        }

        return new BrowserActivityResponse(dto.url, MatchType.getType(dto.matchType), dto.script);
    }

    /**
     * Reads url, match type and script in the same order writeToParcel writes them; changing
     * either order corrupts the round trip.
     */
    protected BrowserActivityResponse(Parcel in) {
        this.url = in.readString();
        this.matchType = MatchType.getType(in.readString());
        this.script = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public MatchType getMatchType() {
        return matchType;
    }

    public String getScript() {
        return script;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "BrowserActivityResponse{" +
                "url='" + url + '\'' +
                ", matchType=" + matchType +
                ", script=" + script +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        // The enum is stored as its string form, and the Parcel constructor parses it back with
        // MatchType.getType.
        dest.writeString(this.matchType.toString());
        dest.writeString(this.script);
    }
}
