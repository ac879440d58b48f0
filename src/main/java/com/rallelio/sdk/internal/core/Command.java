package com.rallelio.sdk.internal.core;

/**
 * One unit of the SDK's background work: {@link #execute()} does it, {@link #run()} hands what came of it to the
 * receiver. {@link #key()} names the work (commands with the same key do the same work).
 */
public abstract class Command<T> implements Runnable {

    private final FailableReceiver<T> receiver;

    protected Command(FailableReceiver<T> receiver) {
        this.receiver = receiver;
    }

    public abstract T execute() throws Exception;

    public abstract String key();

    @Override
    public void run() {
        T result;
        try {
            result = execute();
        } catch (Exception e) {
            receiver.onError(e);
            return;
        }
        receiver.onResult(result);
    }
}
