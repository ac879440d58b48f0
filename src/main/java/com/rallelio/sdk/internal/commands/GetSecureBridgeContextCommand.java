/*
 * Builds a SecureBridgeContext each time the command runs, reading every field fresh from its
 * source: the meta info's source token, the user module's hashed email, the value of
 * buttonApi.getIfa() passed through ButtonUtil.sha256, the pub ref held in the in-memory cache and
 * the stored user identifier. No state is kept between runs.
 */
package com.rallelio.sdk.internal.commands;

import com.rallelio.sdk.internal.ButtonRepository;
import com.rallelio.sdk.internal.api.ButtonApi;
import com.rallelio.sdk.internal.bridge.SecureBridgeContext;
import com.rallelio.sdk.internal.core.Command;
import com.rallelio.sdk.internal.core.FailableReceiver;
import com.rallelio.sdk.internal.core.Storage;
import com.rallelio.sdk.internal.models.MetaInfo;
import com.rallelio.sdk.internal.user.UserModule;
import com.rallelio.sdk.internal.util.ButtonUtil;

public class GetSecureBridgeContextCommand extends Command<SecureBridgeContext> {

    private final MetaInfo metaInfo;

    private final UserModule userModule;

    private final ButtonApi buttonApi;

    private final ButtonRepository.InMemoryCache memoryCache;

    private final Storage storage;

    public GetSecureBridgeContextCommand(
            // This can be null.
            MetaInfo metaInfo,
            // This module contains hashed email data.
            UserModule userModule,
            ButtonApi buttonApi,
            ButtonRepository.InMemoryCache memoryCache,
            Storage storage,
            FailableReceiver<SecureBridgeContext> receiver
    ) {
        super(receiver);
        this.metaInfo = metaInfo;
        this.userModule = userModule;
        this.buttonApi = buttonApi;
        this.memoryCache = memoryCache;
        this.storage = storage;
    }

    @Override
    public SecureBridgeContext execute() throws Exception {
        // Arguments follow the SecureBridgeContext constructor order: source token, hashed email,
        // hashed getIfa value, pub ref, user identifier. Swapping two of these would still
        // compile, so keep the order in step with that constructor.
        return new SecureBridgeContext(
                // The source token is missing when no meta info is present.
                metaInfo != null ? metaInfo.getSourceToken() : null,
                userModule.getHashedEmail(),
                ButtonUtil.sha256(buttonApi.getIfa()),
                memoryCache.getPubRef(),
                storage.getUserIdentifier()
        );
    }

    @Override
    public String key() {
        // The key is the bare class name, so every instance of this command shares one key,
        // whatever meta info or user data it was built with.
        return GetSecureBridgeContextCommand.class.getSimpleName();
    }
}
