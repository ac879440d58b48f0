/*
 * Immutable value describing an offer: its url, its offer id, a float visible rate and a
 * VisibleRateType. Instances come either from the Builder, which takes all four values up front
 * and lets setters replace them before build(), or from buildEmptyOffer as a placeholder. equals
 * and hashCode both cover all four fields, so instances compare by value and can serve as hash
 * keys.
 */
package com.rallelio.sdk.impression;

public class OfferDetails {
    private final String url;
    private final String offerId;
    private final float visibleRate;
    private final VisibleRateType visibleRateType;

    private OfferDetails(String url, String offerId, float visibleRate, VisibleRateType visibleRateType) {
        this.url = url;
        this.offerId = offerId;
        this.visibleRate = visibleRate;
        this.visibleRateType = visibleRateType;
    }

    /**
     * Gives a new instance on each call with empty strings, a zero rate and UNKNOWN, but all such
     * instances are equal, so callers should test for it with equals rather than ==.
     */
    public static OfferDetails buildEmptyOffer() {
        return new OfferDetails("", "", 0f, VisibleRateType.UNKNOWN);
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OfferDetails that = (OfferDetails) o;

        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f.
        if (Float.compare(that.visibleRate, visibleRate) != 0) return false;
        if (url != null ? !url.equals(that.url) : that.url != null) return false;
        if (offerId != null ? !offerId.equals(that.offerId) : that.offerId != null) return false;
        return visibleRateType == that.visibleRateType;

    }

    public String getOfferId() {
        return offerId;
    }

    public String getUrl() {
        return url;
    }

    public float getVisibleRate() {
        return visibleRate;
    }

    public VisibleRateType getVisibleRateType() {
        return visibleRateType;
    }

    @Override public int hashCode() {
        int result = url != null ? url.hashCode() : 0;
        result = 31 * result + (offerId != null ? offerId.hashCode() : 0);
        // Both 0.0f and -0.0f compare == to +0.0f and hash to 0, while other values hash by their
        // bit pattern. Zeros that equals treats as unequal can share a hash without breaking the
        // equals/hashCode contract.
        result = 31 * result + (visibleRate != +0.0f ? Float.floatToIntBits(visibleRate) : 0);
        result = 31 * result + (visibleRateType != null ? visibleRateType.hashCode() : 0);
        return result;
    }

    @Override public String toString() {
        return "OfferDetails{"
            + "url='" + url + '\''
            + ", offerId='" + offerId + '\''
            + ", visibleRate=" + visibleRate
            + ", visibleRateType=" + visibleRateType
            + '}';
    }

    public static class Builder {
        private String url;
        private String offerId;
        private float visibleRate;
        private VisibleRateType visibleRateType;

        /**
         * All four values are required here, so build() needs no defaults. For example, new
         * Builder(url, id, 0.5f, type).setVisibleRate(0.8f).build() gives a rate of 0.8.
         */
        public Builder(String url, String offerId, float visibleRate, VisibleRateType visibleRateType) {
            this.url = url;
            this.offerId = offerId;
            this.visibleRate = visibleRate;
            this.visibleRateType = visibleRateType;
        }

        public OfferDetails build() {
            return new OfferDetails(url, offerId, visibleRate, visibleRateType);
        }

        public Builder setOfferId(String offerId) {
            this.offerId = offerId;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setVisibleRate(float visibleRate) {
            this.visibleRate = visibleRate;
            return this;
        }

        public Builder setVisibleRateType(VisibleRateType visibleRateType) {
            this.visibleRateType = visibleRateType;
            return this;
        }
    }
}
