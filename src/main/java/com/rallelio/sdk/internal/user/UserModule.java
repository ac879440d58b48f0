package com.rallelio.sdk.internal.user;

import com.rallelio.sdk.internal.util.ButtonUtil;

import java.util.Locale;

/** The user's identity the app gives the SDK: only the SHA-256 of the email is kept. */
public class UserModule {

    private volatile String hashedEmail;

    public void setEmail(String email) {
        hashedEmail = email != null ? ButtonUtil.sha256(email.trim().toLowerCase(Locale.US)) : null;
    }

    public String getHashedEmail() {
        return hashedEmail;
    }
}
