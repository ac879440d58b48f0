package com.rallelio.sdk.internal.models;

/** The partner app a link belongs to, by its package name. */
public class App {

    private final String packageName;

    public App(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
