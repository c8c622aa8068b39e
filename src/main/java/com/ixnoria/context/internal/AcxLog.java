package com.ixnoria.context.internal;

/**
 * The SDK's logging front: every call goes to {@link FileLogger}, which holds the state (directory,
 * writers).
 */
public final class AcxLog {

    private AcxLog() {
    }

    public static void setDirectoryName(String name) {
        FileLogger.setDirectoryName(name);
    }

    public static void logInfo(String tag, String msg) {
        FileLogger.logInfo(tag, msg);
    }

    public static void logWithThread(String tag, String msg) {
        FileLogger.logWithThread(tag, msg);
    }

    public static void logError(String tag, String msg) {
        FileLogger.logError(tag, msg);
    }

    /**
     * The same args array is passed on, so FileLogger gets the original arguments and not one
     * nested array.
     */
    public static void logFormatted(String tag, String msg, Object... args) {
        FileLogger.logFormatted(tag, msg, args);
    }
}
