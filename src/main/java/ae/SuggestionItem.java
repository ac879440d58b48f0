/*
 * Carries one suggested FAQ between Android components as a Parcelable. writeToParcel writes the
 * four fields in declaration order, and the Parcel constructor, reached through CREATOR, reads
 * them back in that same order.
 */
package ae;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/** An FAQ that the support search suggests: its text, the query terms that found it and the ids of its sections. */
public class SuggestionItem implements Parcelable {
    public final String id;
    public final String text;
    public final List<String> queryTerms;
    public final ArrayList<String> items;

    public SuggestionItem(String id, String text, List<String> queryTerms, ArrayList<String> items) {
        this.id = id;
        this.text = text;
        this.queryTerms = queryTerms;
        this.items = items;
    }

    /**
     * The read order must match writeToParcel. All four values are strings or string lists, so a
     * mismatched order would not fail; it would silently put values into the wrong fields.
     */
    protected SuggestionItem(Parcel in) {
        this(in.readString(), in.readString(), in.createStringArrayList(), in.createStringArrayList());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(text);
        out.writeStringList(queryTerms);
        out.writeStringList(items);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SuggestionItem> CREATOR = new Creator<SuggestionItem>() {
        @Override
        public SuggestionItem createFromParcel(Parcel in) {
            return new SuggestionItem(in);
        }

        @Override
        public SuggestionItem[] newArray(int size) {
            return new SuggestionItem[size];
        }
    };
}
