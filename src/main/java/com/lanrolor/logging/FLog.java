/*
 * Static logging front end. Each d/e/i/v/w call goes through the current SeverityLogger, which
 * also feeds the file logger once startFileLogging has run. File logging keeps one file per day in
 * the given folder, named with a day-month-year date, and writes a version and install header
 * whenever a file is opened. At start it deletes dated log files older than 60 days and installs a
 * LoggerExceptionHandler if none is present.
 */
package com.lanrolor.logging;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.lanrolor.LanrolorApi;
import com.lanrolor.models.dto.DeviceDTO;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FLog {

    private static final String TAG = FLog.class.getSimpleName();
    /**
     * Used both to name the daily files and to parse dates back out of file names.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
    private static AsyncLogger fileLogger;
    /**
     * True routes SeverityLogger output to logcat; false routes it to Crashlytics instead.
     */
    private static Boolean debug = true;
    /**
     * Starts without a file logger, so calls before startFileLogging reach only logcat or
     * Crashlytics.
     */
    private static SeverityLogger logger = new SeverityLogger();
    private static File filesDir;

    private static final int keepDays = 60;

    public static String getFilename() {
        // The worker threads and deleteOld share dateFormat, which is not thread-safe.
        synchronized (dateFormat) {
            return dateFormat.format(new Date()) + ".log";
        }
    }

    /**
     * Synchronized with the file open listener, so the header lines are logged only once the new
     * file logger is installed.
     */
    public static synchronized void startFileLogging(Context context, File filesDir) {
        // A logger started before is closed, so its worker thread and file do not stay open.
        FLog.stopFileLogging();

        FLog.filesDir = filesDir;
        // Needs filesDir set first; deleteOld lists the log files in it.
        FLog.deleteOld();

        // The factory is asked for a file each time the worker's queue empties, so when the date
        // changes the name changes and the worker switches files.
        FLog.fileLogger = new AsyncLogger(
                () -> new File(filesDir, FLog.getFilename()),
                file -> {
                    // The header lines are queued like any other line and are written to the file
                    // that was just opened.
                    synchronized (FLog.class) {
                        FLog.i(TAG, "LanrolorMobileOffline v" + LanrolorApi.getAppVersion() + " on " + DeviceDTO.getCurrent().toString());
                        String updateDate = LanrolorApi.getAppUpdateDate(context);
                        // An empty update date adds nothing; otherwise " last updated on " and the
                        // date follow the install date.
                        if(!updateDate.isEmpty()) {
                            updateDate = " last updated on " + updateDate;
                        }
                        FLog.i(TAG, "Installed on " + LanrolorApi.getAppInstallDate(context) + updateDate);
                    }
                }
        );

        FLog.logger = new SeverityLogger(FLog.fileLogger);
        FLog.setupExceptionHandler();
    }

    private static void setupExceptionHandler() {
        // The instanceof check stops repeated starts from chaining handlers. The handler keeps the
        // SeverityLogger that was current when it was first installed, and later calls leave it in
        // place.
        if ( !( Thread.getDefaultUncaughtExceptionHandler() instanceof LoggerExceptionHandler ) ) {
            Thread.setDefaultUncaughtExceptionHandler(new LoggerExceptionHandler(logger));
            FLog.i(TAG, "Successfully set up exception handler");
        }
    }

    /**
     * Does nothing if file logging was never started. FLog.logger still wraps the closed
     * AsyncLogger, which drops new lines, so only logcat or Crashlytics output continues.
     */
    public static void stopFileLogging() {
        if(FLog.fileLogger != null) {
            FLog.fileLogger.close();
            FLog.fileLogger = null;
        }
    }

    /**
     * SeverityLogger unboxes this value on every call, so null would throw NullPointerException
     * there.
     */
    public static void setDebug(Boolean debug) {
        FLog.debug = debug;
    }

    public static Boolean getDebug() {
        return debug;
    }

    public static void setLogger(SeverityLogger logger) {
        FLog.logger = logger;
    }

    public static SeverityLogger getLogger() {
        return logger;
    }

    public static void log(int priority, String tag, String message) {
        if(logger != null)
            logger.log(priority, tag, message);
    }

    public static void d(String tag, String message) {
        log(Log.DEBUG, tag, message);
    }

    public static void e(String tag, String message) {
        log(Log.ERROR, tag, message);
    }

    /**
     * Unlike SeverityLogger.e(Throwable), this also reports the throwable to Crashlytics when
     * Fabric has been initialized.
     */
    public static void e(String tag, Throwable t) {
        log(Log.ERROR, tag, "Exception: " + Log.getStackTraceString(t));
        if(Fabric.isInitialized()) Crashlytics.logException(t);
    }

    public static void i(String tag, String message) {
        log(Log.INFO, tag, message);
    }

    public static void v(String tag, String message) {
        log(Log.VERBOSE, tag, message);
    }

    public static void w(String tag, String message) {
        log(Log.WARN, tag, message);
    }

    /**
     * Goes to the file only, with no severity prefix, timestamp or console output.
     */
    public static void writeLine(String line) {
        if(fileLogger != null) fileLogger.writeLine(line);
    }

    public static List<File> list() {
        if(filesDir == null) return new ArrayList<>();
        // Top-level files named like "log.x.txt" or ending in ".log".
        File[] logs = filesDir.listFiles((dir, filename) -> filename.matches("log\\..+\\.txt") || filename.endsWith(".log"));

        if(logs == null) {
            return new ArrayList<>();
        }

        List<File> allLogs = new ArrayList<>(Arrays.asList(logs));

        // Subfolders whose names are all digits; inside each, only files named like
        // "interview.x.yml" are collected.
        File[] directories = filesDir.listFiles((dir, filename) -> filename.matches("^\\d+$"));
        for(File directory : directories) {

            File[] directoryLogs = directory.listFiles((dir, filename) -> filename.matches("^interview\\..+\\.yml$"));
            if(directoryLogs.length > 0)
                allLogs.addAll(Arrays.asList(directoryLogs));
        }
        return allLogs;
    }

    public static void deleteOld() {
        // list() shows only log files: the logs in filesDir and the interview logs in its survey
        // folders.
        for (File file : list()) {
            try {
                // Takes the first dd-MM-yyyy-shaped run in the name; files without one are never
                // deleted.
                Matcher matcher = Pattern.compile("\\d{2}-\\d{2}-\\d{4}").matcher(file.getName());
                if (matcher.find()) {
                    String dateString = matcher.group(0);
                    Date fileDate;
                    synchronized (dateFormat) {
                        fileDate = dateFormat.parse(dateString);
                    }
                    // 60 days is 60 × 86,400,000 = 5,184,000,000 ms, which exceeds the int range,
                    // so the 24L keeps the product in long arithmetic.
                    Date xdaysAgo = new Date(new Date().getTime() - (keepDays * 24L * 60 * 60 * 1000));
                    // The parsed date is that day's midnight, so a file goes once that midnight
                    // lies more than 60 days before now.
                    if (fileDate.before(xdaysAgo)) {
                        file.delete();
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }
}
