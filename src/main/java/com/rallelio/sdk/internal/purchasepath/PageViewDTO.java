package com.rallelio.sdk.internal.purchasepath;

/** A page view of the purchase path, as the API names it. */
public final class PageViewDTO {

    private PageViewDTO() {
    }

    /** How a viewed page matched the merchant's pages: its name in the API is the lower-case name. */
    public enum MatchType {
        NONE, PRODUCT, CHECKOUT;

        /** The type the API calls {@code name}; {@link #NONE} for a name it does not know or none. */
        public static MatchType getType(String name) {
            if (name == null) {
                return NONE;
            }
            for (MatchType type : values()) {
                if (type.toString().equals(name)) {
                    return type;
                }
            }
            return NONE;
        }

        @Override
        public String toString() {
            return name().toLowerCase(java.util.Locale.US);
        }
    }
}
