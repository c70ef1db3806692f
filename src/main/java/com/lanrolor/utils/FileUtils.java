package com.lanrolor.utils;

import com.lanrolor.logging.FLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class FileUtils
{
    private final static String TAG = "FileUtils";

    /**
     * One KB
     */
    public final static long ONE_KB = 1024;
    /**
     * One MB
     */
    public final static long ONE_MB = ONE_KB * ONE_KB;

    /**
     * One GB
     */
    public final static long ONE_GB = ONE_KB * ONE_KB * ONE_KB;

    public static String getHumanReadableSize(long bytes) {
        if (bytes >= ONE_GB) {
            // Units are powers of 1024; for example 1,572,864 bytes gives "1.5M".
            return String.format("%.1fG", (float) bytes / ONE_GB);
        } else if (bytes >= ONE_MB) {
            return String.format("%.1fM", (float) bytes / ONE_MB);
        } else if (bytes >= ONE_KB) {
            // Kilobytes use integer division, so 2047 bytes gives "1K".
            return String.format("%dK", bytes / ONE_KB);
        }
        // Any size under 1024 bytes is reported in bytes, for example "512B".
        return bytes + "B";
    }

	/**
	 * @param file
	 * @return extension of the file, empty string if no extension is found
	 */
	public static String getExtension(File file) {
		return getExtension(file.getName());
	}

	/**
	 * @param fileName
	 * @return extension of the file, empty string if no extension is found
	 */
	public static String getExtension(String fileName) {
		// Only the last dot counts, so "a.tar.gz" gives "gz" and ".hidden" gives "hidden".
		int pointIndex = fileName.lastIndexOf('.');
		if (pointIndex == -1) {
			return "";
		} else {
			return fileName.substring(pointIndex + 1);
		}
	}

	/**
	 * Emulates the *nix touch command - creates the file if it does not exists and updates the modification date.
	 * @param file
	 * @throws IOException
	 */
	public static void touch(final File file) throws IOException {
		if (!file.exists()) {
			file.createNewFile();
		}
		file.setLastModified(System.currentTimeMillis());
	}

	/**
	 * Deletes a file and on exit, if it can't be deleted right away
	 *
	 * @param file
	 */
	public static void safeDelete(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		try {
			// When immediate deletion fails, deletion is retried when the JVM exits.
			if (!file.delete()) {
				file.deleteOnExit();
			}
		} catch (Exception ex) {
			FLog.e(TAG, ex);
		}
	}

	/**
	 * Deletes a file (even non-empty dirs) through recursion.
	 *
	 * @param file File to delete
	 * @return true; files that could not be deleted are only logged
	 */
	public static boolean deleteRecursive(File file)
	{
		if (file.isDirectory()) {
			// listFiles returns null on an I/O error, which throws NullPointerException here.
			for (File f : file.listFiles()) {
				// Recursion never returns false, so this early exit is never taken.
				if (!deleteRecursive(f)) {
					return false;
				}
			}
		}
		if (!file.delete()) {
			FLog.e(TAG, "Could not delete file '" + file + "'.");
		}
		return true;
	}

	public static String readToEnd(File file) {
		StringBuilder sb = new StringBuilder();
		List<String> lines = readAllLines(file);
		for (String line : lines) {
			sb.append(line);
			// Line breaks are normalized to '\n', and a trailing newline is always added.
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * Reads all lines from file to list
	 *
	 * @param file
	 * @return List<String>
	 */
	public static List<String> readAllLines(File file) {
		// A read error yields the lines read so far; the reader is closed either way.
		List<String> lines = new ArrayList<String>();
		String line;
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			while ((line = br.readLine()) != null) {
				lines.add(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return lines;
	}

	public static void copy(File file, File dest) throws IOException {
		// A missing source is only logged, and nothing is thrown.
		if (!file.exists()) {
			FLog.e(TAG, "File '" + file + "' does not exist.");
			return;
		}
		try (InputStream in = new FileInputStream(file)) {
			save(in, dest);
		}
	}

	public static void save(InputStream in, File file) throws IOException {
		// Existing target is deleted first; if that fails, opening the stream still truncates it.
		if (file.exists()) {
			if (!file.delete()) {
				FLog.e(TAG, "Could not delete file '" + file + "'");
			}
		}
		OutputStream out = new FileOutputStream(file);
		FLog.d(TAG, "Saving file '" + file + "'...");
		try {
			// Copies in 4 KB chunks until end of stream; the caller closes the input stream.
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
			FLog.d(TAG, "Saved file '" + file + "'.");
		} finally {
			out.close();
		}
	}

	public static void save(String txt, File file) throws IOException {
		// Text is written as UTF-8.
		InputStream in = new ByteArrayInputStream(txt.getBytes("UTF-8"));
		save(in, file);
	}

	public static List<File> splitFile(File file, int sizeOfFileInMB)  throws IOException {
        if (sizeOfFileInMB <= 0) {
            throw new IllegalArgumentException("size must be more than zero");
        }

        // Long arithmetic keeps large sizes from overflowing; 2 MB gives 2,097,152 bytes per
        // chunk.
        final long sizeOfChunk = ONE_MB * sizeOfFileInMB;
        List<File> files = new ArrayList<File>();
        long fileSize = file.length();
        // For example, a 5 MB file split at 2 MB gives two full parts and a 1 MB remainder part.
        long nChunks = fileSize / sizeOfChunk;
        long remainder = fileSize % sizeOfChunk;

        try (RandomAccessFile raf = new RandomAccessFile(file, "r");
             FileChannel inputChannel = raf.getChannel()) {
            for (long i = 0; i < nChunks; ++i) {
                writePartToFile(sizeOfChunk, i * sizeOfChunk, inputChannel, files, file);
            }
            // An empty file produces no parts.
            if (remainder > 0) {
                writePartToFile(remainder, nChunks * sizeOfChunk, inputChannel, files, file);
            }
        }

        return files;
    }

    private static void writePartToFile(long byteSize, long position, FileChannel inputChannel, List<File> files, File file) throws IOException {
        // Part names end in their byte offset, for example "x.splitPart.2097152", and are written
        // beside the source file.
        File newFile = new File(file.getParentFile().getPath(), file.getName() + ".splitPart." + position);
        try (RandomAccessFile toRaf = new RandomAccessFile(newFile, "rw");
             FileChannel toChannel = toRaf.getChannel())
        {
            inputChannel.position(position);
            // transferFrom may copy fewer bytes than asked, and its return value is not checked.
            toChannel.transferFrom(inputChannel, 0, byteSize);
        }
        files.add(newFile);
    }
}
