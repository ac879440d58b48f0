/*
 * Holds the look of the in-app browser: a Theme with two int colours, and optional Copy text made
 * of a title and a subtitle. fromDTO maps the API DTO into these value objects and falls back to
 * getDefault when the DTO is missing. getDefault uses fixed default colours and no copy, so a null
 * Copy is a normal state that equals, hashCode and parcelling handle. Each class writes its fields
 * to a Parcel in one order and reads them back in the same order through its CREATOR. Nested
 * Parcelables are written with writeParcelable.
 */
package com.rallelio.sdk.internal.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.rallelio.sdk.internal.api.models.BrowserOptionsDTO;
import com.rallelio.sdk.internal.api.models.TextDTO;
import com.rallelio.sdk.internal.util.ButtonUtil;

public class BrowserOptions implements Parcelable {

    private final Theme theme;
    private final Copy copy;

    public BrowserOptions(Theme theme, Copy copy) {
        this.theme = theme;
        this.copy = copy;
    }

    /**
     * A missing DTO falls back to getDefault, so this method never returns null itself.
     */
    public static BrowserOptions fromDTO(BrowserOptionsDTO dto) {
        if (dto == null) {
            return BrowserOptions.getDefault();
        }
        return new BrowserOptions(Theme.fromDTO(dto.themeDTO), Copy.fromDTO(dto.copyDTO));
    }

    /**
     * The default has no copy, which is why the copy field is treated as nullable throughout the
     * class.
     */
    public static BrowserOptions getDefault() {
        return new BrowserOptions(Theme.getDefault(), null);
    }

    /**
     * Reads the theme and then the copy, matching the order in writeToParcel.
     */
    protected BrowserOptions(Parcel in) {
        theme = in.readParcelable(Theme.class.getClassLoader());
        copy = in.readParcelable(Copy.class.getClassLoader());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BrowserOptions that = (BrowserOptions) o;

        if (!theme.equals(that.theme)) return false;
        // The copy is compared null-aware, so two instances that both lack copy are equal when
        // their themes match.
        return copy != null ? copy.equals(that.copy) : that.copy == null;

    }

    @Override
    public int hashCode() {
        // Combines the field hashes with multiplier 31, and a null copy contributes 0. This keeps
        // the hash consistent with equals.
        int result = theme.hashCode();
        result = 31 * result + (copy != null ? copy.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records a null value, and readParcelable returns null for it, so a
        // missing copy survives the round trip.
        dest.writeParcelable(theme, flags);
        dest.writeParcelable(copy, flags);
    }

    public static final Creator<BrowserOptions> CREATOR = new Creator<BrowserOptions>() {
        @Override
        public BrowserOptions createFromParcel(Parcel in) {
            return new BrowserOptions(in);
        }

        @Override
        public BrowserOptions[] newArray(int size) {
            return new BrowserOptions[size];
        }
    };

    public Copy getCopy() {
        return copy;
    }

    public Theme getTheme() {
        return theme;
    }

    /**
     * Holds two colours as ints, both produced by ButtonUtil.safeColorValue from colour strings.
     */
    public static class Theme implements Parcelable {
        private final int primaryColor;
        private final int tintColor;

        public Theme(int primaryColor, int tintColor) {
            this.primaryColor = primaryColor;
            this.tintColor = tintColor;
        }

        /**
         * Default colours are given as hex strings and go through the same conversion as
         * API-supplied values.
         */
        public static Theme getDefault() {
            return new Theme(ButtonUtil.safeColorValue("#EFF6FF"), ButtonUtil.safeColorValue("#0077FF"));
        }

        /**
         * Each DTO colour string is converted separately, so primaryColor and tintColor are
         * resolved independently.
         */
        public static Theme fromDTO(BrowserOptionsDTO.ThemeDTO themeDTO) {
            return new Theme(
                ButtonUtil.safeColorValue(themeDTO.primaryColor),
                ButtonUtil.safeColorValue(themeDTO.tintColor)
            );
        }

        /**
         * Reads primaryColor before tintColor, the same order writeToParcel uses.
         */
        protected Theme(Parcel in) {
            primaryColor = in.readInt();
            tintColor = in.readInt();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Theme theme = (Theme) o;

            if (primaryColor != theme.primaryColor) return false;
            return tintColor == theme.tintColor;

        }

        @Override
        public int hashCode() {
            // For example, primaryColor 1 and tintColor 2 give 31 * 1 + 2 = 33.
            int result = primaryColor;
            result = 31 * result + tintColor;
            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(primaryColor);
            dest.writeInt(tintColor);
        }

        public static final Creator<Theme> CREATOR = new Creator<Theme>() {
            @Override
            public Theme createFromParcel(Parcel in) {
                return new Theme(in);
            }

            @Override
            public Theme[] newArray(int size) {
                return new Theme[size];
            }
        };

        public int getPrimaryColor() {
            return primaryColor;
        }

        public int getTintColor() {
            return tintColor;
        }
    }

    /**
     * Holds an optional title and subtitle. Either one may be null, and equals, hashCode and
     * parcelling handle null for both.
     */
    public static class Copy implements Parcelable {
        private final Text title;
        private final Text subtitle;

        public Copy(Text title, Text subtitle) {
            this.title = title;
            this.subtitle = subtitle;
        }

        /**
         * Returns null when the DTO is absent or when both title and subtitle are absent. A Copy
         * is therefore only built when at least one text DTO exists.
         */
        public static Copy fromDTO(BrowserOptionsDTO.CopyDTO copyDTO) {
            if (copyDTO == null) {
                return null;
            }
            TextDTO title = copyDTO.title;
            if (title == null && copyDTO.subtitle == null) {
                return null;
            }

            // Text.fromDTO is called for both parts even when only one of them is present.
            return new Copy(Text.fromDTO(title), Text.fromDTO(copyDTO.subtitle));
        }

        /**
         * Reads the title and then the subtitle, matching writeToParcel.
         */
        protected Copy(Parcel in) {
            title = in.readParcelable(Text.class.getClassLoader());
            subtitle = in.readParcelable(Text.class.getClassLoader());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Copy copy = (Copy) o;

            // Each field is compared null-aware, so a null title equals only another null title.
            if (title != null ? !title.equals(copy.title) : copy.title != null) return false;
            return subtitle != null ? subtitle.equals(copy.subtitle) : copy.subtitle == null;

        }

        @Override
        public int hashCode() {
            // Null parts hash to 0, so a Copy with both parts null hashes to 0.
            int result = title != null ? title.hashCode() : 0;
            result = 31 * result + (subtitle != null ? subtitle.hashCode() : 0);
            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Null parts are written as null markers, and the Parcel constructor reads them back
            // as null.
            dest.writeParcelable(title, flags);
            dest.writeParcelable(subtitle, flags);
        }

        public static final Creator<Copy> CREATOR = new Creator<Copy>() {
            @Override
            public Copy createFromParcel(Parcel in) {
                return new Copy(in);
            }

            @Override
            public Copy[] newArray(int size) {
                return new Copy[size];
            }
        };

        public Text getSubtitle() {
            return subtitle;
        }

        public Text getTitle() {
            return title;
        }
    }
}
