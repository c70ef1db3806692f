/*
 * Copies one stream to another in 2048-byte chunks until the end of the stream; neither stream is
 * flushed or closed, so the caller owns both.
 */
package com.lanrolor.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils
{
	private final static int BUFFER_SIZE = 2048;
    public static void copy(InputStream in, OutputStream out) throws IOException {
    	byte bytes[] = new byte[BUFFER_SIZE];
    	while (true) {
    		int read = in.read(bytes);
    		if (read == -1) {
    			break;
    		}
        	out.write(bytes, 0, read);
    	}
	}
}
