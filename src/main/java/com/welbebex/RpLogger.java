/*
 * Writes tagged log lines to Logcat and, optionally, appends them to a per-process file. init must
 * run first to set the debug and file flags and to build the file path. Until then, file logging
 * is off and Logcat output depends only on the "show_log" setting in AppConfig. logError,
 * logException and logInfo each check isLogEnabled for Logcat and fileLogEnabled for the file,
 * prefixing file lines with a timestamp and a level word.
 */
package com.welbebex;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 本地日志输出工具类
 */
public class RpLogger {
    public static String TAG = "FloatWindow";
    private static boolean debugEnabled = false;
    private static boolean fileLogEnabled = false;
    private static String logFilePath = "";

    /**
     * Writes to Logcat unconditionally, ignoring both isLogEnabled and the file flag.
     */
    public static void printInfo(String msg) {
        Log.i(TAG,msg);
    }

    /**
     * 错误日志
     */
    public static void logError(String msg) {
        if(isLogEnabled()) {
            Log.e(TAG,msg);
        }

        if(fileLogEnabled) {
            // Each file line reads "<yyMMdd HH:mm:ss> error:<msg>". logException and logInfo use
            // "except:" and "info:" in its place.
            SimpleDateFormat formatter = new SimpleDateFormat ("yyMMdd HH:mm:ss");
            final String dat = formatter.format(new Date(System.currentTimeMillis()));
            String result = String.format("%s error:%s\n",dat,msg);
            writeToFile(result);
        }
    }

    /**
     * 异常日志
     */
    public static void logException(Exception exception) {
        String msg = Log.getStackTraceString(exception);

        if(isLogEnabled()) {
            Log.e(TAG,msg);
            exception.printStackTrace();
        }

        if(fileLogEnabled) {
            SimpleDateFormat formatter = new SimpleDateFormat ("yyMMdd HH:mm:ss");
            final String dat = formatter.format(new Date(System.currentTimeMillis()));
            String result = String.format("%s except:%s\n",dat,msg);
            writeToFile(result);
        }
    }

    /**
     * 一般信息输出
     */
    public static void logInfo(String msg) {
        if(isLogEnabled()) {
            Log.i(TAG,msg);
        }

        if(fileLogEnabled) {
            SimpleDateFormat formatter = new SimpleDateFormat ("yyMMdd HH:mm:ss");
            final String dat = formatter.format(new Date(System.currentTimeMillis()));
            String result = String.format("%s info:%s\n",dat,msg);
            writeToFile(result);
        }
    }

    /**
     * 是否输出日志
     */
    public static boolean isLogEnabled() {
        if(debugEnabled)
            return true;
        // Read on every call while debug is off, so changing "show_log" takes effect without
        // calling init again.
        return AppConfig.getInstance().getBoolean("show_log");
    }

    /**
     * 写文件功能
     */
    public static void writeToFile(String msg) {
        // Writes are dropped if init has not run or failed to build the path.
        if(TextUtils.isEmpty(logFilePath))
            return;

        File file = new File(logFilePath);
        try {

            // The parent directories and the file are created on the first write only.
            if (!file.exists()) {
                File parentFile = new File(file.getParent());
                parentFile.mkdirs();

                file.createNewFile();
            }

            // Opened in append mode and closed after every message, so each line reaches the file
            // even if the process dies afterwards.
            try (FileOutputStream outputStream = new FileOutputStream(file, true)) {
                outputStream.write(msg.getBytes());
                outputStream.flush();
            }
        }catch (Exception e) {
            // Not logException, which would write to this same file again.
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * 初始化
     */
    public static void init(Context ctx, boolean debug, boolean fileLog) {
        debugEnabled = debug;
        fileLogEnabled = fileLog;

        try {
            SimpleDateFormat formatter = new SimpleDateFormat ("yyMMddHHmm");
            final String dat = formatter.format(new Date(System.currentTimeMillis()));

            // The name joins the start minute and the process id, giving each process start its
            // own file under the app's rplog folder.
            logFilePath = String.format("%s/rplog/%s-%d.log", AppUtils.getFilesPath(ctx), dat, android.os.Process.myPid());
        }catch (Exception e){
            logFilePath = "";
        }
    }
}
