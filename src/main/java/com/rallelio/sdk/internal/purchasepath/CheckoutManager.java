package com.rallelio.sdk.internal.purchasepath;

/**
 * The purchase path's checkout: whether the app gave it a checkout extension. The tree holds no extension yet and
 * nothing that gives one, so the browser's events report none.
 */
public final class CheckoutManager {

    private static final CheckoutManager INSTANCE = new CheckoutManager();

    private volatile Object extension;

    private CheckoutManager() {
    }

    public static CheckoutManager getInstance() {
        return INSTANCE;
    }

    public boolean hasExtension() {
        return extension != null;
    }
}
