package ae;

import common.CoreProvider;

/** The support SDK's switchable features, kept in its key-value storage; each is on unless turned off. */
public final class FeatureFlags {
    public enum Feature {
        SEARCH_FOOTER
    }

    private FeatureFlags() {
    }

    public static boolean isEnabled(Feature feature) {
        return CoreProvider.get().getKeyValueStorage().getBoolean("feature_" + feature.name().toLowerCase(), true);
    }
}
