/*
 * Maps screen names to a bottom margin in ints for screens where browser tabs are allowed. A
 * screen counts as allowed when its name is a key in the map. Its margin is the mapped value, or 0
 * when the key is missing or maps to null. The map comes from the API DTO or, when that is absent,
 * is an empty map. It is parcelled as a size followed by key/value pairs.
 */
package com.rallelio.sdk.internal.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.rallelio.sdk.internal.api.models.BrowserTabsWhitelistDTO;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BrowserTabsWhitelist implements Parcelable {
    private final Map<String, Integer> whitelist;

    /**
     * The given map is stored by reference, not copied.
     */
    public BrowserTabsWhitelist(Map<String, Integer> whitelist) {
        this.whitelist = whitelist;
    }

    /**
     * Only checks for the key, so a screen mapped to a null value still counts as whitelisted.
     */
    public boolean isScreenInWhitelist(String screenName) {
        return whitelist.containsKey(screenName);
    }

    /**
     * Returns 0 both for unknown screens and for screens mapped to null, so this alone cannot tell
     * the two cases apart.
     */
    public int getBottomMarginForScreen(String screenName) {
        Integer bottomMargin = whitelist.get(screenName);
        return bottomMargin != null ? bottomMargin : 0;
    }

    @Override
    public String toString() {
        return whitelist.toString();
    }

    public static BrowserTabsWhitelist fromDTO(BrowserTabsWhitelistDTO dto) {
        if (dto != null && dto.whitelist != null) {
            return new BrowserTabsWhitelist(dto.whitelist);
        }

        // Fall back to an empty whitelist.
        return new BrowserTabsWhitelist(Collections.emptyMap());
    }

    /**
     * Rebuilds a mutable HashMap from the entry count and then that many string/int pairs, in the
     * order writeToParcel wrote them.
     */
    protected BrowserTabsWhitelist(Parcel in) {
        whitelist = new HashMap<>();
        int whitelistSize = in.readInt();
        for (int i = 0; i < whitelistSize; i++) {
            String key = in.readString();
            int value = in.readInt();
            whitelist.put(key, value);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the count first so the reader knows how many pairs follow. For example,
        // {"Cart"=48} becomes 1, "Cart", 48.
        dest.writeInt(whitelist.size());
        for (Map.Entry<String, Integer> entry : whitelist.entrySet()) {
            dest.writeString(entry.getKey());
            // A null margin is written as 0, so after a round trip it reads back as 0, which gives
            // the same result from getBottomMarginForScreen.
            dest.writeInt(entry.getValue() != null ? entry.getValue() : 0);
        }
    }

    public static final Creator<BrowserTabsWhitelist> CREATOR = new Creator<BrowserTabsWhitelist>() {
        @Override
        public BrowserTabsWhitelist createFromParcel(Parcel in) {
            return new BrowserTabsWhitelist(in);
        }

        @Override
        public BrowserTabsWhitelist[] newArray(int size) {
            return new BrowserTabsWhitelist[size];
        }
    };
}
