/*
 * Wraps one string so it can travel in a Parcel; fromDTO maps an API TextDTO to it, and equality
 * rests on the string alone.
 */
package com.rallelio.sdk.internal.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.rallelio.sdk.internal.api.models.TextDTO;

/** A text of the browser's copy. */
public class Text implements Parcelable {

    private final String text;

    public Text(String text) {
        this.text = text;
    }

    public static Text fromDTO(TextDTO dto) {
        // A missing DTO maps to a null Text, not to a Text holding null.
        if (dto == null) {
            return null;
        }
        return new Text(dto.text);
    }

    /**
     * Reads back the single string that writeToParcel wrote, so the two must stay in step.
     */
    protected Text(Parcel in) {
        text = in.readString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Text that = (Text) o;

        // Two Texts whose strings are both null count as equal, matching hashCode's 0 for null.
        return text != null ? text.equals(that.text) : that.text == null;
    }

    @Override
    public int hashCode() {
        return text != null ? text.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
    }

    public static final Creator<Text> CREATOR = new Creator<Text>() {
        @Override
        public Text createFromParcel(Parcel in) {
            return new Text(in);
        }

        @Override
        public Text[] newArray(int size) {
            return new Text[size];
        }
    };
}
