package flipboard.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import json.SerializableBase;

/**
 * Settings the server sends with the app config.
 */
public class ConfigSetting extends SerializableBase {
    public String copyrightUrl;
    public String trademarkUrl;
    public String adBrandSafetyMinAppVersion;
    public boolean enableBriefingDfpPersistentVideoAds;
    public List<String> debugUsers;
    // Per language, the words of titles that say nothing about their content
    public Map<String, List<String>> adBrandSafetyUselessWords;

    public List<String> getDebugUsers() {
        return debugUsers != null ? debugUsers : Collections.<String>emptyList();
    }

    public Map<String, List<String>> getAdBrandSafetyUselessWords() {
        return adBrandSafetyUselessWords != null ? adBrandSafetyUselessWords : Collections.<String, List<String>>emptyMap();
    }
}
