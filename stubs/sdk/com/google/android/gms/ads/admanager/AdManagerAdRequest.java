// Stand-in for Google Mobile Ads (not served here): an Ad Manager ad request with its targeting.
package com.google.android.gms.ads.admanager;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds an Ad Manager ad request whose targeting, publisher-provided ID, location and neighboring
 * URLs this stub copies and shows only through toString; unlike the real class, it does not extend
 * AdRequest and offers no getters.
 */
public final class AdManagerAdRequest {
    private final Map<String, List<String>> customTargeting;
    private final String publisherProvidedId;
    private final Location location;
    private final List<String> neighboringContentUrls;

    private AdManagerAdRequest(Builder builder) {
        customTargeting = Collections.unmodifiableMap(new LinkedHashMap<>(builder.customTargeting));
        publisherProvidedId = builder.publisherProvidedId;
        location = builder.location;
        neighboringContentUrls = Collections.unmodifiableList(new ArrayList<>(builder.neighboringContentUrls));
    }

    @Override
    public String toString() {
        return "AdManagerAdRequest(targeting=" + customTargeting + ", ppid=" + publisherProvidedId
                + ", location=" + location + ", neighboringUrls=" + neighboringContentUrls + ")";
    }

    public static final class Builder {
        private final Map<String, List<String>> customTargeting = new LinkedHashMap<>();
        private String publisherProvidedId;
        private Location location;
        private List<String> neighboringContentUrls = new ArrayList<>();

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.put(key, Collections.singletonList(value));
            return this;
        }

        public Builder addCustomTargeting(String key, List<String> values) {
            customTargeting.put(key, new ArrayList<>(values));
            return this;
        }

        public Builder setPublisherProvidedId(String id) {
            publisherProvidedId = id;
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public Builder setNeighboringContentUrls(List<String> urls) {
            neighboringContentUrls = new ArrayList<>(urls);
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(this);
        }
    }
}
