package com.rallelio.sdk.internal.commands;

import com.rallelio.sdk.internal.api.ButtonApi;
import com.rallelio.sdk.internal.core.Command;
import com.rallelio.sdk.internal.core.FailableReceiver;
import com.rallelio.sdk.internal.core.Storage;

/**
 * A command whose requests go to the API in the name of this install's user: {@link #execute()} (called first by
 * the subclasses) gives the API the user identifier kept in {@link Storage}.
 */
public abstract class AuthenticatedCommand<T> extends Command<T> {

    protected final ButtonApi mApi;

    protected final Storage mStorage;

    protected AuthenticatedCommand(ButtonApi api, Storage storage, FailableReceiver<T> receiver) {
        super(receiver);
        mApi = api;
        mStorage = storage;
    }

    @Override
    public T execute() throws Exception {
        mApi.setUserIdentifier(mStorage.getUserIdentifier());
        return null;
    }
}
