package com.rallelio.sdk.internal.api.models;

import java.util.Map;

/** The screens that show the browser tabs, with the bottom margin of the tabs bar on each, as the API sends them. */
public final class BrowserTabsWhitelistDTO {

    public Map<String, Integer> whitelist;
}
