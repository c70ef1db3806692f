/*
 * Sends each log call to two places: logcat when FLog's debug flag is on (otherwise Crashlytics's
 * log), and, if a Logger was given, that Logger as a line prefixed with a level letter and tag.
 * The shorthand methods only pick the level, and close() closes the wrapped Logger.
 */
package com.lanrolor.logging;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.Closeable;
import java.io.IOException;

public class SeverityLogger implements Closeable {
    private Logger logger;

    /**
     * With no Logger, output goes only to logcat or Crashlytics.
     */
    public SeverityLogger() {

    }
    public SeverityLogger(Logger logger) {
        this.logger = logger;
    }

    public Logger getLogger() {
        return logger;
    }

    public void log(int logLevel, String tag, String message) {
        if(FLog.getDebug()) {
            Log.println(logLevel, tag, message);
        } else {
            Crashlytics.log(logLevel, tag, message);
        }
        if(logger != null) {
            // For example, w("Sync", "retry") becomes "W/Sync: retry". Other levels, such as
            // Log.ASSERT, reach logcat or Crashlytics but are not passed to the Logger.
            switch (logLevel) {
                case Log.DEBUG:
                    logger.log("D/" + tag + ": " + message);
                    break;
                case Log.VERBOSE:
                    logger.log("V/" + tag + ": " + message);
                    break;

                case Log.WARN:
                    logger.log("W/" + tag + ": " + message);
                    break;

                case Log.ERROR:
                    logger.log("E/" + tag + ": " + message);
                    break;
                case Log.INFO:
                    logger.log("I/" + tag + ": " + message);
                    break;
            }
        }
    }


    public void d(String tag, String message) {
        log(Log.DEBUG, tag, message);
    }

    public void e(String tag, String message) {
        log(Log.ERROR, tag, message);
    }

    public void e(String tag, Throwable t) {
        log(Log.ERROR, tag, "Exception: " + Log.getStackTraceString(t));
    }

    public void i(String tag, String message) {
        log(Log.INFO, tag, message);
    }

    public void v(String tag, String message) {
        log(Log.VERBOSE, tag, message);
    }

    public void w(String tag, String message) {
        log(Log.WARN, tag, message);
    }

    @Override
    public void close() throws IOException {
        if (logger != null)
            logger.close();
    }
}
