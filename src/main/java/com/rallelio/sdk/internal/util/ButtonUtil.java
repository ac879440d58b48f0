package com.rallelio.sdk.internal.util;

import android.graphics.Color;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Small helpers of the SDK. */
public final class ButtonUtil {
    private static final Pattern SEMANTIC_VERSION = Pattern.compile("-(\\d+(?:\\.\\d+)+)[-.]");

    private ButtonUtil() {
    }

    /** The SHA-256 of the text's UTF-8 bytes, in lower-case hex. */
    public static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The version in a resource URL ({@code .../name-1.2.3-hash.js} or {@code .../name-1.2.3.js}), or null. */
    public static String parseSemanticVersion(String url) {
        if (url == null) return null;
        Matcher matcher = SEMANTIC_VERSION.matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** The colour {@code value} ("#RRGGBB", "#AARRGGBB" or a colour name) names; transparent when it names none. */
    public static int safeColorValue(String value) {
        if (value == null) return Color.TRANSPARENT;
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return Color.TRANSPARENT;
        }
    }
}
