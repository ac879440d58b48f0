package com.rallelio.sdk.internal.core;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Reads and writes the SDK's files (downloaded scripts) in its own folder of the app's files. */
public class FileManager {

    private final File folder;

    public FileManager(Context context) {
        folder = new File(context.getFilesDir(), "rallelio");
    }

    /** The text of the file, or null when there is none. */
    public String readFile(String fileName) {
        File file = new File(folder, fileName);
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public void writeFile(String fileName, String content) throws IOException {
        folder.mkdirs();
        Files.write(new File(folder, fileName).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
