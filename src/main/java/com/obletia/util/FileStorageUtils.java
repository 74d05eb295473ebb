/*
 * Resolves relative paths against the app's private files dir, checking whether one exists and
 * writing a whole string to it, creating missing folders first.
 */
package com.obletia.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Text files under the app's files directory, by relative path.
 */
public class FileStorageUtils {
    private final Context context;

    public FileStorageUtils(Context context) {
        this.context = context;
    }

    public boolean isFileExists(String path) {
        // True for folders as well as files.
        return new File(context.getFilesDir(), path).exists();
    }

    /**
     * Makes the parent folders first.
     */
    public void writeFile(String path, String content) {
        File file = new File(context.getFilesDir(), path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        // FileWriter truncates an existing file and uses the platform default charset.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(content);
        } catch (IOException e) {
            // A failure is only logged; the caller gets no signal.
            Log.e("FileStorageUtils", "写入失败: " + e.getMessage());
        }
    }
}
