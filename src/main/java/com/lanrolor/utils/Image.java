package com.lanrolor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Photo answers are stored as JPEG with the longer side at most MAX_SIDE pixels.
 */
public class Image {

    /**
     * An image whose longer side is at most this is only re-encoded as JPEG, not scaled.
     */
    private static final int MAX_SIDE = 1600;
    private static final int JPEG_QUALITY = 80;

    /**
     * True for the image types BitmapFactory can decode; false for null.
     */
    public static boolean isImageType(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        switch (mimeType.toLowerCase()) {
            case "image/jpeg":
            case "image/jpg":
            case "image/png":
            case "image/gif":
            case "image/bmp":
            case "image/webp":
                return true;
        }
        return false;
    }

    /**
     * The stream is first saved as is, so the image can be decoded from the file at a reduced
     * size. The caller closes the stream.
     */
    public static void compressAndSave(InputStream in, File destination) throws IOException {
        FileUtils.save(in, destination);
        // Overwrites the saved original in place with the compressed JPEG.
        compressAndSave(destination, destination);
    }

    /**
     * Source and destination may be the same file.
     */
    public static void compressAndSave(File source, File destination) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads only the dimensions, so no pixels are allocated yet.
        BitmapFactory.decodeFile(source.getPath(), options);

        // Decoding at a power-of-two fraction keeps a large camera photo from filling the memory;
        // the exact size is reached by scaling afterwards.
        int side = Math.max(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        // For a 4000 pixel side, 4000 / 2 = 2000 is at least 1600, so the sample size becomes 2;
        // 4000 / 4 = 1000 stops the loop, and the 2000 pixel decode is scaled down next.
        while (side / (options.inSampleSize * 2) >= MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(source.getPath(), options);
        // Null when the file is not a decodable image, including when the bounds pass found no
        // size.
        if (bitmap == null) {
            throw new IOException("Could not decode image '" + source + "'.");
        }

        side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side > MAX_SIDE) {
            float scale = (float) MAX_SIDE / side;
            // Keeps the aspect ratio, for example 2000x1500 becomes 1600x1200.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
            bitmap.recycle();
            bitmap = scaled;
        }

        // Opening the stream truncates the destination; this comes after decoding, which lets
        // source and destination be the same file.
        OutputStream out = new FileOutputStream(destination);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } finally {
            out.close();
            bitmap.recycle();
        }
    }
}
