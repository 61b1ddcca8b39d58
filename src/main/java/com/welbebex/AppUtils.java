/*
 * Static helpers that copy an asset to a file, convert dp and sp sizes to pixels with rounding,
 * cache the app files directory, check the locale language and write a JSON config file into the
 * files directory.
 */
package com.welbebex;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class AppUtils {
    /**
     * Cache for getFilesPath; the empty string means it has not been filled yet.
     */
    private static String filesDir = "";

    public static void copyAssetFile(String save, String path, Context context) throws IOException {
        File file = new File(save);
        // An existing file is never overwritten, so each path is copied at most once.
        if (!file.exists()) {
            file.createNewFile();
            try (FileOutputStream outputStream = new FileOutputStream(save);
                 InputStream inputStream = context.getAssets().open(path)) {
                byte[] buffer = new byte[1024];
                int length = inputStream.read(buffer);
                // read returns -1 at end of stream, which ends the loop.
                while (length > 0) {
                    outputStream.write(buffer, 0, length);
                    length = inputStream.read(buffer);
                }
                outputStream.flush();
            }
        }
    }

    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest: 10 dp at density 2.75 gives 27.5 + 0.5
        // = 28.
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * dip转换px
     */
    public static int dp2px(Context context, int dip) {
        final float scale = getDensity(context);
        return (int) (dip * scale + 0.5);
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * 获取文件目录路径
     */
    public static String getFilesPath(Context context) throws Exception {
        // The path is read only once. Later calls return the cached value even with a null
        // context, and a null context before the first fill returns the empty string.
        if (TextUtils.isEmpty(filesDir) && context != null) {
            filesDir = context.getFilesDir().getPath();
            if (TextUtils.isEmpty(filesDir)) {
                throw new Exception("FilesDir is null");
            }
        }
        return filesDir;
    }

    /**
     * 是否中文环境
     */
    public static boolean isChinese(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // Locale.getLanguage gives a language code, such as zh for Chinese.
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }

    public static void saveConfig(Context context,String config) {
        String configPath = context.getFilesDir().getAbsolutePath() + "/appConfig.json";
        if (null != configPath) {
            try {
                File jsonFile = new File(configPath);
                if (!jsonFile.exists()) {
                    File jsonPath = new File(jsonFile.getParent());
                    jsonPath.mkdirs();
                    jsonFile.createNewFile();
                }
                // Replaces the whole file contents on each call; any failure is only logged.
                FileOutputStream outputStream = new FileOutputStream(jsonFile);
                outputStream.write(config.getBytes());
                outputStream.close();
            } catch (Exception e) {
                RpLogger.logException(e);
            }
        }
    }
}
