/*
 * Sink for formatted log lines that is closed when logging stops.
 */
package com.lanrolor.logging;

import java.io.Closeable;

public interface Logger extends Closeable {
    void log(String message);
}
