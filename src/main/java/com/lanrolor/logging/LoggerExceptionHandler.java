/*
 * Uncaught-exception handler that logs the stack trace as an error through a SeverityLogger, then
 * closes that logger so file output is flushed. After that it passes the exception on to whichever
 * default handler was in place when it was built.
 */
package com.lanrolor.logging;

import android.util.Log;

import java.io.IOException;

public class LoggerExceptionHandler implements Thread.UncaughtExceptionHandler {
    public static final String TAG = LoggerExceptionHandler.class.getSimpleName();
    private Thread.UncaughtExceptionHandler forwardExceptionHandler;
    private SeverityLogger logger;

    public LoggerExceptionHandler(SeverityLogger logger) {
        // Read at construction, so the instance must be created before it is installed as the
        // default, or it would forward to itself.
        forwardExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.logger = logger;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable t) {
        logger.log(Log.ERROR, TAG, "Uncaught Exception: " + Log.getStackTraceString(t));
        try {
            logger.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (forwardExceptionHandler != null)
            forwardExceptionHandler.uncaughtException(thread, t);
    }
}
