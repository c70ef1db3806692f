package com.lanrolor.utils;

import android.content.Context;

import com.lanrolor.LanrolorApi;
import com.lanrolor.logging.FLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks zip files shipped in the app's assets.
 */
public class PackageExpander {

    private static final String TAG = PackageExpander.class.getSimpleName();

    private final Context context;

    public PackageExpander(Context context) {
        this.context = context;
    }

    /**
     * Replaces the survey engine folder with the content of the asset. Errors are only logged.
     */
    public void expandSurveyEngine(String assetName) {
        File dir = LanrolorApi.getSurveyEngineDir(context);
        if (dir.exists()) {
            FileUtils.deleteRecursive(dir);
        }
        try {
            InputStream in = context.getAssets().open(assetName);
            try {
                expand(in, dir);
            } finally {
                in.close();
            }
            FLog.i(TAG, "Expanded '" + assetName + "' into '" + dir + "'.");
        } catch (IOException e) {
            FLog.e(TAG, "Could not expand '" + assetName + "': " + e.getLocalizedMessage());
        }
    }

    private void expand(InputStream in, File dir) throws IOException {
        String dirPath = dir.getCanonicalPath() + File.separator;
        ZipInputStream zip = new ZipInputStream(in);
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            File file = new File(dir, entry.getName());
            // An entry such as "../x" would be written outside the folder.
            if (!file.getCanonicalPath().startsWith(dirPath)) {
                throw new IOException("Entry '" + entry.getName() + "' is outside the folder.");
            }
            if (entry.isDirectory()) {
                file.mkdirs();
            } else {
                file.getParentFile().mkdirs();
                FileUtils.save(zip, file);
            }
        }
    }
}
