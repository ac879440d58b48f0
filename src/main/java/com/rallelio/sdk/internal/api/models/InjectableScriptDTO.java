/*
 * Parses script entries that pair a bridge URL with an optional namespace, either singly or from a
 * JSON array into a set. Identity rests on the URL alone, so the set keeps at most one entry per
 * URL.
 */
package com.rallelio.sdk.internal.api.models;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * External JavaScript URL and namespace pair.
 */
@SuppressWarnings("unused")
public class InjectableScriptDTO {

    public final String bridgeUrl;
    public final String namespace;

    public InjectableScriptDTO(String bridgeUrl, String namespace) {
        this.bridgeUrl = bridgeUrl;
        this.namespace = namespace;
    }

    /**
     * Parse json object to construct InjectableScriptDTO.
     */
    public static InjectableScriptDTO fromJson(JSONObject json) {
        if (json == null || !json.has("url")) {
            return null;
        }

        // Namespace is optional and stays null when the key is absent.
        String namespace = json.optString("namespace", null);
        String bridgeUrl = json.optString("url");

        // A present but empty "url" is rejected the same as a missing one.
        if (bridgeUrl.isEmpty()) return null;

        return new InjectableScriptDTO(bridgeUrl, namespace);
    }

    /**
     * Parse JsonArray to construct a Set of InjectableScriptDTOs.
     */
    public static Set<InjectableScriptDTO> fromJson(JSONArray array) {
        if (array == null || array.length() < 1) {
            return Collections.emptySet();
        }

        Set<InjectableScriptDTO> scripts = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            // Entries that are not objects or lack a usable url yield null, which the set stores
            // once; for two entries with url "a" and different namespaces, HashSet keeps the
            // first.
            scripts.add(InjectableScriptDTO.fromJson(array.optJSONObject(i)));
        }
        return scripts;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InjectableScriptDTO that = (InjectableScriptDTO) o;
        // Namespace is left out of equality, matching hashCode below.
        return bridgeUrl != null ? bridgeUrl.equals(that.bridgeUrl) : that.bridgeUrl == null;
    }

    @Override
    public int hashCode() {
        return bridgeUrl != null ? bridgeUrl.hashCode() : 0;
    }
}
