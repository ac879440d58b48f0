package com.rallelio.sdk.internal.commands;

import com.rallelio.sdk.internal.api.ButtonApi;
import com.rallelio.sdk.internal.core.Command;
import com.rallelio.sdk.internal.core.FailableReceiver;
import com.rallelio.sdk.internal.core.FileManager;
import com.rallelio.sdk.internal.core.Storage;
import com.rallelio.sdk.internal.util.ButtonUtil;

/**
 * Fetches the WebView metrics JavaScript file from Button Web API.
 * <p>
 * The file is cached on disk and reused while its semantic version is unchanged.
 */
public class GetWebViewMetricsJsCommand extends Command<String> {

    /**
     * One fixed file name, so only one metrics script is kept on disk. A new version overwrites
     * the old one.
     */
    static final String JS_FILE_NAME = "btnmetrics.js";

    private final String url;

    private final ButtonApi buttonApi;

    private final Storage storage;

    private final FileManager fileManager;

    public GetWebViewMetricsJsCommand(
            String url,
            ButtonApi buttonApi,
            Storage storage,
            FileManager fileManager,
            FailableReceiver<String> receiver
    ) {
        super(receiver);
        this.url = url;
        this.buttonApi = buttonApi;
        this.storage = storage;
        this.fileManager = fileManager;
    }

    @Override
    public String execute() throws Exception {
        String storedVersion = storage.getWebViewMetricsJsVersion();
        // The version comes from the url itself, so a changed url version forces a download.
        String newVersion = ButtonUtil.parseSemanticVersion(url);

        // A null stored version means nothing was saved yet. A missing file also falls through to
        // the download.
        if (storedVersion != null && storedVersion.equals(newVersion)) {

            String fromDisk = fileManager.readFile(JS_FILE_NAME);

            if (fromDisk != null) {
                return fromDisk;
            }
        }

        // We either have never downloaded this script, or the remote version has changed.
        //   -> download the new version
        byte[] bytes = buttonApi.getWebViewJavascript(url);

        String responseString = new String(bytes);

        // Save the file to disk
        fileManager.writeFile(JS_FILE_NAME, responseString);
        // Stored only after the file is written. A failed write keeps the old version.
        storage.setWebViewMetricsJsVersion(newVersion);

        return responseString;
    }

    @Override
    public String key() {
        return GetWebViewMetricsJsCommand.class.getSimpleName();
    }
}
