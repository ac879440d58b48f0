package com.rallelio.sdk.internal.commands;

import com.rallelio.sdk.internal.ButtonRepository;
import com.rallelio.sdk.internal.api.ButtonApi;
import com.rallelio.sdk.internal.bridge.SecureBridgeContext;
import com.rallelio.sdk.internal.core.Command;
import com.rallelio.sdk.internal.core.FailableReceiver;
import com.rallelio.sdk.internal.core.FileManager;
import com.rallelio.sdk.internal.core.Storage;
import com.rallelio.sdk.internal.functional.Pair;
import com.rallelio.sdk.internal.models.RemoteResourceMetadata;
import com.rallelio.sdk.internal.util.ButtonLog;
import com.rallelio.sdk.internal.util.ButtonUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Will fetch a remote resource from the Button API.
 * Use the provided {@param metadata} to validate the resource integrity before returning.
 * In addition, will update the internal in-memory cache with the parsed javascript template
 * under this command's key.
 * <p>
 * Note: the javascript returned from {@link ButtonApi} will contain tokenized values that will be
 * substituted with internal values before returning. The returned String may differ from the one
 * returned from {@link ButtonApi} as a result.
 *
 * @see ButtonApi
 * @see RemoteResourceMetadata
 * @see SecureBridgeContext#getValue(String) for tokenization format.
 */
public class GetRemoteResourceCommand extends Command<Pair<String, String>> {

    private static final String TAG = GetRemoteResourceCommand.class.getSimpleName();

    /**
     * Matches tokens of the form {{foo}}, with no whitespace inside the braces. Group 1 captures
     * the key passed to bridgeContext.getValue.
     */
    private static final Pattern PATTERN_KEY = Pattern.compile("\\{\\{(\\S+)\\}\\}");

    private final RemoteResourceMetadata metadata;

    private final SecureBridgeContext bridgeContext;

    private final ButtonRepository.InMemoryCache memoryCache;

    private final ButtonApi buttonApi;

    private final Storage storage;

    private final FileManager fileManager;

    /**
     * Constructs a new {@link GetRemoteResourceCommand}.
     * <p>
     * {@param metadata} The meta data to validate the resource with being fetched.
     * {@param bridgeContext} The data source. Should contain mapping values for keys found in script.
     * {@param memoryCache} The repository cache for parsed scripts.
     * {@param buttonApi} Interface to Button Web API.
     * {@param storage} Holds the stored resource versions.
     * {@param fileManager} Reads and writes the resource on disk.
     * {@param receiver} The receiver for command response.
     */
    public GetRemoteResourceCommand(
            RemoteResourceMetadata metadata,
            SecureBridgeContext bridgeContext,
            ButtonRepository.InMemoryCache memoryCache,
            ButtonApi buttonApi,
            Storage storage,
            FileManager fileManager,
            FailableReceiver<Pair<String, String>> receiver
    ) {
        super(receiver);
        this.metadata = metadata;
        this.bridgeContext = bridgeContext;
        this.memoryCache = memoryCache;
        this.buttonApi = buttonApi;
        this.storage = storage;
        this.fileManager = fileManager;
    }

    /**
     * Parse the raw string remote script. The remote scripts will contain token keys
     * that will need to be substituted with values provided by {@link SecureBridgeContext#getValue(String)}.
     * Once parsed, the String will be cached in the in-memory cache under this command's key.
     *
     * @return the parsed script.
     */
    private String parseScript(String script) {

        // A parsed script already cached under key() wins, and the script argument is then
        // ignored. Because key() includes the semantic version, a new version parses afresh.
        if (memoryCache.getScript(key()) != null) {
            return memoryCache.getScript(key());
        }

        Matcher matcher = PATTERN_KEY.matcher(script);
        StringBuffer stringBuffer = new StringBuffer();

        while (matcher.find()) {
            // PATTERN_KEY has one group, so this runs once per match.
            for (int i = 1; i <= matcher.groupCount(); i++) {
                String value = bridgeContext.getValue(matcher.group(i));
                // A key with no value in the bridge context becomes the literal text null in the
                // script.
                if (value == null) value = "null";
                // quoteReplacement keeps any $ or \ in the value literal instead of treating them
                // as group references.
                matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(value));
            }
        }

        // Copies the text after the last token. Without it, the script would be cut off after the
        // last replacement.
        matcher.appendTail(stringBuffer);

        String parsedScript = stringBuffer.toString();

        memoryCache.cacheScript(key(), parsedScript);

        return parsedScript;
    }

    @Override
    public Pair<String, String> execute() throws Exception {

        // For example, name "foo" and type "js" give "foo.js".
        String fileNameWithExtension = String.format("%s.%s", metadata.getFileName(), metadata.getFileType());
        String fileVersion = storage.getRemoteResourceVersion(metadata.getFileName());
        String requestedVersion = metadata.getSemanticVersion();

        // If we have an offline version, validate that the version is the same, and if so return it.
        if (fileVersion != null && fileVersion.equals(requestedVersion)) {

            String fromDisk = fileManager.readFile(fileNameWithExtension);

            // If the stored version matches but the file is missing, this falls through to a fresh
            // download.
            if (fromDisk != null) {

                ButtonLog.verboseFormat(TAG, "Resource with hash [%s] was loaded from disk", metadata.getFileHash());

                // The first element is always the hash from metadata, not one computed from the
                // disk content.
                return new Pair<>(metadata.getFileHash(), parseScript(fromDisk));
            }
        }

        // We either have never downloaded this script, or the remote version has changed.
        //   -> download the new version and validate its integrity
        byte[] bytes = buttonApi.getWebViewJavascript(metadata.getUrl());

        String responseString = new String(bytes);
        String responseStringHash = ButtonUtil.sha256(responseString);

        // The hex digest is compared ignoring case, so upper and lower case hashes both match. On
        // mismatch nothing is written to disk or storage.
        if (!metadata.getFileHash().equalsIgnoreCase(responseStringHash)) {

            throw new SecurityException(String.format("Requested resource hash [%s] does not match actual hash [%s]",
                                                      metadata.getFileHash(), responseStringHash));
        }

        // Save the file to disk
        fileManager.writeFile(fileNameWithExtension, responseString);
        // The version is recorded only after writeFile returns. If the write throws, the next run
        // downloads again.
        storage.setRemoteResourceVersion(metadata.getFileName(), requestedVersion);

        ButtonLog.verboseFormat(TAG, "Resource with hash [%s] was retrieved from network", metadata.getFileHash());

        return new Pair<>(metadata.getFileHash(), parseScript(responseString));
    }

    /**
     * For example, file "foo" at version 1.2.0 gives "GetRemoteResourceCommand-foo-1.2.0".
     */
    @Override
    public String key() {
        // Use semantic version to bust cache.
        return String.format("%s-%s-%s", GetRemoteResourceCommand.class.getSimpleName(), metadata.getFileName(), metadata.getSemanticVersion());
    }
}
