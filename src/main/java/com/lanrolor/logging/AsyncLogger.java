/*
 * Writes log lines to a file on a background daemon thread. log() and writeLine() only enqueue
 * strings; the worker takes them one at a time and appends each to the file as UTF-8. Each time
 * the queue is empty, the worker flushes. If a FileFactory was given, it also asks the factory for
 * the current file; a different path closes the writer, so the next line opens the new file and
 * logs can roll over. close() stops new lines from being queued and then shuts the worker down.
 */
package com.lanrolor.logging;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class AsyncLogger implements Logger {
    private static final String TAG = AsyncLogger.class.getSimpleName();
    /**
     * Unbounded, so writeLine never blocks the caller; the worker's take() is the only place lines
     * are removed.
     */
    private final BlockingDeque<String> writeQueue = new LinkedBlockingDeque<>();
    private final Thread logWorker = new Thread("Log Worker") {
        @Override
        public void run() {
            Log.i(TAG, "Log Worker is now running.");
            while(persist) {
                try {
                    // These checks run only when nothing is waiting, so a backlog is written out
                    // before a closing worker returns and before the file is switched.
                    if (writeQueue.size() == 0) {
                        if(closing) return;
                        if(writer != null) writer.flush();
                        if(fileFactory != null) {
                            File newFile = fileFactory.getFile();
                            // Compares absolute paths, so the factory may return a new File object
                            // each time; only a changed name, such as the next day's file, closes
                            // the writer.
                            if(!file.getAbsolutePath().equals(newFile.getAbsolutePath())) {
                                file = newFile;
                                if(writer != null) {
                                    writer.close();
                                    writer = null;
                                }
                            }
                        }
                    }

                    // Opening is lazy. On the very first pass the queue is empty and writer is
                    // null, so the file opens, and the open listener fires, as soon as the worker
                    // starts. An IOException from openFile goes to the generic catch and the open
                    // is tried again on the next pass.
                    if(writer == null) {
                        openFile();
                        if(writer == null) {
                            throw new IllegalStateException("File could not be opened.");
                        }
                    }

                    // Blocks until a line is queued or close() interrupts the thread.
                    String s = writeQueue.take();
                    writeEntry(s);

                } catch(InterruptedException e) {
                    // close() interrupts a blocked take(); the next passes write what is still
                    // queued, then return.
                } catch(Exception e) {
                    Log.w(TAG, "Caught exception in log worker: " + e);
                    e.printStackTrace();
                    // Once closing is set, a failing open or write ends the worker instead of
                    // looping again.
                    if(closing) return;
                }

                }
            }
    };
    /**
     * Shared SimpleDateFormat, locked while formatting since log() may be called from several
     * threads.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private BufferedOutputStream bos;
    private File file;
    private OutputStreamWriter writer;
    private boolean persist;
    /**
     * Volatile because close() sets it on the caller's thread while the worker and writeLine read
     * it; once true, new lines are dropped.
     */
    private volatile boolean closing;
    private FileFactory fileFactory;
    private FileOpenListener fileOpenListener;

    public AsyncLogger(FileFactory fileFactory) {
        this.fileFactory = fileFactory;
        this.file = fileFactory.getFile();
        persist = true;
        logWorker.setDaemon(true);
        logWorker.start();
    }

    /**
     * The listener runs on the worker thread each time a file is opened, including the first open
     * right after start.
     */
    public AsyncLogger(FileFactory fileFactory, FileOpenListener fileOpenListener) {
        this.fileOpenListener = fileOpenListener;
        this.fileFactory = fileFactory;
        this.file = fileFactory.getFile();
        persist = true;
        logWorker.setDaemon(true);
        logWorker.start();
    }

    /**
     * A fixed file with no factory never rolls over to another path.
     */
    public AsyncLogger(File file) {
        this.file = file;
        persist = true;
        logWorker.setDaemon(true);
        logWorker.start();
    }

    /**
     * Prefixes the wall-clock time, so "ready" logged at 14:03:07 is queued as "14:03:07 ready".
     */
    @Override
    public void log(String s) {
        String time;
        synchronized (timeFormat) {
            time = timeFormat.format(new Date());
        }
        writeLine(time + " " + s);
    }

    /**
     * Queues the line as is, with no timestamp; lines are dropped once close() has begun.
     */
    public void writeLine(String s) {
        if(closing) return;
        writeQueue.add(s);
    }

    @Override
    public void close() {
        try {
            closing = true;
            // Wakes a worker blocked in take(), then waits up to 2 seconds for it to drain the queue
            // and exit before flushing and closing the writer.
            logWorker.interrupt();
            logWorker.join(2000);
            // Nothing more to close if no file was ever opened.
            if(writer == null) return;
            writer.flush();
            writer.close();
            writer = null;
            bos = null;
            file = null;
            fileFactory = null;
        } catch(Exception e) {
            Log.e(TAG, "Caught exception while closing stream: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Missing parent folders and the file itself are created first; the stream opens in append
     * mode, so reopening the same file keeps its earlier lines.
     */
    private void openFile() throws IOException {
        if(!file.exists()) {
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        bos = new BufferedOutputStream(new FileOutputStream(file, true));
        writer = new OutputStreamWriter(bos, Charset.forName("UTF-8"));
        if(fileOpenListener != null) {
            fileOpenListener.onOpenFile(file);
        }
    }

    /**
     * trim() strips leading and trailing whitespace before the newline is added, so "  a \n" is
     * written as "a\n". A failed write is logged, the line is lost and the worker carries on.
     */
    private synchronized void writeEntry(String s) {
        try {
            writer.write(s.trim() + "\n");
        } catch(Exception e) {
            Log.e(TAG, "Caught exception while writing to stream: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Null after close() has closed an opened writer.
     */
    public File getFile() {
        return file;
    }

    public interface FileFactory {
        File getFile();
    }
    public interface FileOpenListener {
        void onOpenFile(File file);
    }
}
