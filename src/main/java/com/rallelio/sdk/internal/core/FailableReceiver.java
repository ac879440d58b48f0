package com.rallelio.sdk.internal.core;

/** Receives what a {@link Command} came to: its result, or the error it failed with. */
public interface FailableReceiver<T> {
    void onResult(T result);

    void onError(Throwable error);
}
