package com.welbebex;

import android.content.Context;
import android.text.format.Formatter;

import java.io.File;

/**
 * Size and cleaning of the app's cache folder.
 */
public class CacheUtil {

    public static String getCacheSize(Context context) {
        return Formatter.formatFileSize(context, sizeOf(context.getCacheDir()));
    }

    /**
     * Deletes everything inside the cache folder; the folder itself stays.
     */
    public static void clearCache(Context context) {
        deleteContents(context.getCacheDir());
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null)
            return file.length();
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    private static void deleteContents(File dir) {
        File[] children = dir.listFiles();
        if (children == null)
            return;
        for (File child : children) {
            deleteContents(child);
            if (!child.delete())
                RpLogger.logError("clearCache failed:" + child.getPath());
        }
    }
}
