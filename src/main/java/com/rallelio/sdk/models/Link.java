package com.rallelio.sdk.models;

import android.net.Uri;

/** A link to a partner, as the browser opens it. */
public class Link {

    private final Uri browserLink;

    public Link(Uri browserLink) {
        this.browserLink = browserLink;
    }

    public Uri getBrowserLink() {
        return browserLink;
    }
}
