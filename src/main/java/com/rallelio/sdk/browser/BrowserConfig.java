/*
 * Immutable holder for four string settings (pubRef, offer id, title and subtitle) that can only
 * be created through the nested Builder. Each Builder setter stores one value and returns the same
 * builder, so calls chain, and build() copies whatever values are set at that moment.
 */
package com.rallelio.sdk.browser;

public class BrowserConfig {
    private final String pubRef;
    private final String offerId;
    private final String title;
    private final String subtitle;

    /**
     * Private, so instances come only from Builder.build(); the fields are final, so a built
     * config never changes.
     */
    private BrowserConfig(String pubRef, String offerId, String title, String subtitle) {
        this.pubRef = pubRef;
        this.offerId = offerId;
        this.title = title;
        this.subtitle = subtitle;
    }

    public String getOfferId() {
        return offerId;
    }

    public String getPubRef() {
        return pubRef;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public static class Builder {
        private String pubRef;
        private String offerId;
        private String title;
        private String subtitle;

        /**
         * Fields that were never set pass through as null, and nothing is checked. The builder
         * stays usable after this call, so later setters and builds give separate configs without
         * touching earlier ones.
         */
        public BrowserConfig build() {
            return new BrowserConfig(pubRef, offerId, title, subtitle);
        }

        public Builder setOfferId(String offerId) {
            this.offerId = offerId;
            return this;
        }

        public Builder setPubRef(String pubRef) {
            this.pubRef = pubRef;
            return this;
        }

        public Builder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }
    }
}
