package com.ixnoria.context.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.IOException;

/**
 * Runs log uploads on one background thread with its own looper, so the file work stays off the
 * caller's thread.
 */
public class LogPostManager {

    // Singleton.
    private static LogPostManager instance;

    // TAG
    static final String TAG = LogPostManager.class.getSimpleName();

    private final LogPostThread workerThread;

    // Private
    private LogPostManager() {

        workerThread = new LogPostThread();
        workerThread.start();
    }

    public static void ensureStarted() {

        // Not synchronized: two threads calling at once could each start a worker thread.
        if (instance == null) {
            instance = new LogPostManager();
        }
    }

    // Thread to execute the upload request.
    static class LogPostThread extends Thread {

        private LogPostHandler handler;

        public LogPostThread() {
            // Set name.
            setName(LogPostThread.class.getSimpleName());
        }

        /**
         * The handler belongs to this thread's looper, so it is only available once run has
         * started.
         */
        @Override
        public void run() {

            // Lock onto the thread.
            Looper.prepare();

            // Create handler.
            handler = new LogPostHandler();

            // Start event loop.
            Looper.loop();
        }
    }

    // Hanlders in the worker thread.
    static class LogPostHandler extends Handler {

        // Count the number of failed uploads.
        private int failedCount = 0;

        private LogPostHandler() {
        }

        @Override
        public void handleMessage(Message input) {

            int what = input.what;

            // Message 1 means upload everything; any other value is only logged.
            switch (what) {
                case 1:
                    handleUploadAll(input);
                    break;
                default:
                    FileLogger.logWithThread(TAG, "[postlog] LogPostManagerThreadHandler: unknown message.");
            }

        } // end of handleMessage

        private void handleUploadAll(Message input) {

            FileLogger.logWithThread(TAG, "[postlog] handleUploadAll.");

            // Get input.
            ServiceCallbackListener listener = (ServiceCallbackListener)input.obj;

            // Init.
            failedCount = 0;

            // The directory where log files reside.
            String logPath = FileLogger.getLogDirectory() + "/";
            // Create a new directory object on the log path.
            File directory = new File(logPath);

            // Enumerate and put on zip files.
            File[] logFiles = directory.listFiles();
            // listFiles returns null for a missing or unreadable directory; an empty array lets
            // the loop simply do nothing.
            if (logFiles == null) {
                logFiles = new File[0];
            }
            for (File logFile : logFiles) {

                // Only go for real files.
                if (!logFile.isFile()) {
                    FileLogger.logInfo(TAG, String.format("[postlog] not a file, skip. (file=%s)", logFile.getName()));
                    continue;
                }

                // Get the file name.
                String fileName = logFile.getName();

                // Only files with the expected prefix are handled.
                if (!fileName.startsWith("ixnoria_")) {
                    FileLogger.logInfo(TAG, String.format("[postlog] does not start with ixnoria_, skip. (file=%s)", logFile.getName()));
                    continue;
                }

                // For unzipped log file, zip it then upload.
                if (fileName.endsWith(".log")) {

                    FileLogger.logWithThread(TAG, String.format("[postlog] handleUploadAll() handle log file. (file=%s)", logFile.getName()));

                    // New zip file name.
                    String zipFileName = fileName.replace(".log", ".zip");

                    // Full file path.
                    String logFullFilePath = logPath + fileName;
                    String zipFullFilePath = logPath + zipFileName;

                    // Zip the file.
                    try {
                        AlUtility.zipFile(logFullFilePath, zipFullFilePath);
                        FileLogger.logWithThread(TAG, "[postlog] zip the file.");
                    } catch (IOException e) {
                        FileLogger.logWithThread(TAG, String.format("[postlog] error while ziping log file, skip. (file=%s)", logFile.getName()));
                        // A file that fails to zip is kept and left out of the failure count.
                        continue;
                    }

                    // Delete log after ziped it, except the current log file.
                    String currentLogFileName = FileLogger.getLogFileName();
                    // The file still being written, and ixnoria_pu.log, stay on disk; the zip made
                    // from them is uploaded anyway.
                    if ((currentLogFileName != null && fileName.contains(currentLogFileName)) || fileName.equals("ixnoria_pu.log")) {
                        FileLogger.logWithThread(TAG, String.format("[postlog] don't delete the log after zip (file=%s).", logFile.getName()));
                    } else {
                        FileLogger.logWithThread(TAG, String.format("[postlog] delete log after zip (file=%s).", logFile.getName()));
                        // The result of delete is ignored, so a file that cannot be deleted is
                        // zipped again on the next pass.
                        logFile.delete();
                    }

                    // Upload the zip.
                    uploadFile(zipFullFilePath);

                }
                // For already zipped files, upload it.
                else if (fileName.endsWith(".zip")) {

                    // Zips left over from a failed upload on an earlier pass are sent again here.
                    FileLogger.logWithThread(TAG, String.format("[postlog] file is a zip already, upload (file=%s).", logFile.getName()));

                    // Full file path.
                    String zipFullFilePath = logPath + fileName;

                    // Upload the zip.
                    uploadFile(zipFullFilePath);

                } else {

                    FileLogger.logWithThread(TAG, String.format("[postlog] unhandled file extention, skip (file=%s).", logFile.getName()));
                }

            } // end of for

            // The callback might be null, make sure it's not.
            if (listener != null) {

                FileLogger.logWithThread(TAG, String.format("[postlog] has a listener."));

                // Report "ok" only when every upload succeeded.
                String failedCountString = failedCount > 0 ? null : "ok";

                // Trigger the call back.
                listener.onCallback(ServiceCallbackType.POST_LOG_CALLBACK, failedCountString);

            } else {
                FileLogger.logWithThread(TAG, String.format("[postlog] has NO listener."));
            }

        } // end of handleUploadAll

        private void uploadFile(String fullFilePath) {

            // Log.
            FileLogger.logWithThread(TAG, String.format("[postlog] upload file. (name=%s)", fullFilePath));

            // Open the file.
            File file = new File(fullFilePath);

            // Upload the zip.
            boolean isSuccessful = LogUploader.uploadLog(file);

            if (isSuccessful) {

                // Delete the file after successful uploading.
                FileLogger.logWithThread(TAG, String.format("[postlog] post successful, delete the zip (file=%s).", fullFilePath));

                // Removed only after a successful upload, so a failed zip stays for the next pass.
                file.delete();

            } else {

                FileLogger.logWithThread(TAG, String.format("[postlog] post failed, skip deleting (file=%s).", fullFilePath));

                // Only upload failures are counted; zip failures are not.
                failedCount++;

            }

        }

    } // end of LogPostHanlder
}
