/*
 * Holds static, process-wide logging helpers: formatting calls (logFormatted, logWithThread) build
 * a string and route it through logInfo, while logError goes straight to Android's Log.e.
 * getLogDirectory derives a folder under external storage from a name set earlier by
 * setDirectoryName. flushAll and closeAll act on two shared buffered writers, and failures while
 * closing only bump a counter.
 */
package com.ixnoria.context.internal;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class FileLogger {

    static String TAG = FileLogger.class.getSimpleName();

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.US);

    private static BufferedWriter debugWriter = null;
    private static BufferedWriter errorWriter = null;

    private static final String EXTERNAL_DIR = Environment.getExternalStorageDirectory().toString();

    private static String logFileName = null;

    private static long lastWriteTime = 0L;

    private static String lastMessage = null;

    private static int errorCount = 0;

    private static String directoryName = null;

    public static void setDirectoryName(String name) {
        directoryName = name;
    }

    public static String getLogFileName() {
        return logFileName;
    }

    public static String getLogDirectory() {
        // The directory name must be set first, otherwise this returns null; with name "run" the
        // result is the external storage path followed by "/Ixnoria/run".
        if (directoryName != null) {
            return String.format("%s/%s/%s", EXTERNAL_DIR, "Ixnoria", directoryName);
        }
        return null;
    }

    public static void logFormatted(String tag, String msg, Object... args) {

        // msg is used as the format pattern, so any literal percent sign in it must be written as
        // "%%" or String.format throws.
        logInfo(tag, String.format(msg, args));
    }

    public static void logInfo(String tag, String msg) {
    }

    public static void logWithThread(String tag, String msg) {

        String threadName = Thread.currentThread().getName();

        // Prefixes the calling thread's name in braces, e.g. thread "main" and msg "hi" give
        // "{main} hi".
        logInfo(tag, String.format("{%s} %s", threadName, msg));
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void flushAll() {

        // Each writer is flushed in its own try block, so a failure on the debug writer does not
        // stop the error writer from being flushed.
        if (debugWriter != null) {
            try {
                debugWriter.flush();
            } catch (Exception e) {
            }
        }

        if (errorWriter != null) {
            try {
                errorWriter.flush();
            } catch (Exception e) {
            }
        }
    }

    public static void closeAll() {
        // Debug is closed before error, and each close handles its own IOException, so one failing
        // close does not prevent the other.
        closeDebugWriter();
        closeErrorWriter();
    }

    private static void closeDebugWriter() {
        try {
            if (debugWriter != null) {
                debugWriter.flush();
                debugWriter.close();
                // Clearing the field after a successful close makes a second closeAll skip this
                // writer; if flush or close throws, the field stays set.
                debugWriter = null;
            }
        } catch (IOException e) {
            countError(String.format("close debug log failed: %s", e.toString()));
        }
    }

    private static void closeErrorWriter() {
        try {
            if (errorWriter != null) {
                errorWriter.flush();
                errorWriter.close();
                errorWriter = null;
            }
        } catch (IOException e) {
            countError(String.format("close error log failed: %s", e.toString()));
        }
    }

    private static void countError(String errorMessage) {
        // Only the count is kept; the passed message is not stored.
        errorCount++;
    }
}
