/*
 * Lets a web page's script ask for a file and reports the chosen file's name and size to the
 * survey engine. requestFile, exposed to JavaScript, remembers the variable and matrix, reduces
 * the requested type to a broad MIME category and starts a chooser that combines capture apps with
 * a content picker under FILE_REQUEST_CODE. The host activity handles that result: getFilePath can
 * map a returned media URI to a path, getCameraFilePath tells where a photo capture writes, and
 * fileReceived passes a File to the engine under the variable and matrix of the last request.
 */
package com.lanrolor.surveyengine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.lanrolor.logging.FLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileUploadInterface {

    private final static String TAG = FileUploadInterface.class.getSimpleName();
    private SurveyEngine engine;

    /**
     * Set by the latest requestFile; fileReceived reports against these, so a second request made
     * before the result arrives replaces them.
     */
    private String currentVariable;
    private int currentMatrix;
    private Activity activity;
    /**
     * Path of the empty image file made for the camera app; null unless a camera intent was built
     * for the current request.
     */
    private String cameraFilePath;

    public final static int FILE_REQUEST_CODE = 0xa9d0;

    public FileUploadInterface(Activity activity, SurveyEngine engine) {
        this.activity = activity;
        this.engine = engine;
    }

    public String getCurrentVariable() {
        return currentVariable;
    }

    public String getCameraFilePath() {
        return cameraFilePath;
    }

    /**
     * Called from page script through the WebView bridge, so it runs off the UI thread.
     */
    @JavascriptInterface
    public void requestFile(String variable, String mimetype, int matrix) {
        currentVariable = variable;
        currentMatrix = matrix;
        // Cleared first, so a path from an earlier request is not read when no camera intent is
        // built this time.
        cameraFilePath = null;

        FLog.d(TAG, "mimetype " + mimetype);
        if(MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimetype) != null) {
            mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimetype).replaceAll("/.*", "/*");
        }
        FLog.d(TAG, "new mimetype " + mimetype);

        Intent intent;

        switch (mimetype) {
            case "image/*":
                intent = createChooserIntent(createCameraIntent());
                break;
            case "video/*":
                intent = createChooserIntent(createCamcorderIntent());
                break;
            case "audio/*":
                intent = createChooserIntent(createSoundRecorderIntent());
                break;
            default:
                mimetype = "*/*";
                intent = createDefaultOpenableIntent();
                break;
        }
        // The content picker for the chosen type becomes the chooser's main intent, with the
        // capture apps listed beside it.
        intent.putExtra(Intent.EXTRA_INTENT, createOpenableIntent(mimetype));
        try {
            activity.startActivityForResult(intent, FILE_REQUEST_CODE);
        }catch(ActivityNotFoundException ex) {
            try {
                activity.startActivityForResult(createDefaultOpenableIntent(), FILE_REQUEST_CODE);
            } catch (ActivityNotFoundException ex1) {
                Toast.makeText(activity, R.string.toast_upload_disabled, Toast.LENGTH_LONG).show();
            }
        }
    }

    @NonNull
    private Intent createChooserIntent(Intent ...intents) {
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        // A capture intent is null when no app can take it, and the chooser rejects null entries.
        List<Intent> initialIntents = new ArrayList<>();
        for (Intent intent : intents) {
            if (intent != null) {
                initialIntents.add(intent);
            }
        }
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toArray(new Intent[0]));
        chooserIntent.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.chooser_choose_action));
        return chooserIntent;
    }

    @NonNull
    @SuppressLint("InlinedApi")
    private Intent createOpenableIntent(String mimetype) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimetype);
        return intent;
    }

    @NonNull
    private Intent createDefaultOpenableIntent() {
        // Builds the camera intent again, which creates another image file and overwrites
        // cameraFilePath.
        return createChooserIntent(createCameraIntent(), createCamcorderIntent(), createSoundRecorderIntent());
    }

    /**
     * createTempFile inserts random characters between the prefix and the .jpg suffix and creates
     * the empty file in the public pictures folder; its path is stored in cameraFilePath as a side
     * effect.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
        String imageFileName = "JPEG_" + timeStamp;
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        cameraFilePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Returns null when no app handles image capture or the image file cannot be created;
     * otherwise the camera app is told to write into that file.
     */
    private Intent createCameraIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            File imageFile = null;
            try{
                imageFile = createImageFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (imageFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(imageFile));
                return takePictureIntent;
            }
        }
        return null;
    }

    /**
     * The video and audio capture intents carry no output location, so the capturing app decides
     * where the file goes.
     */
    private Intent createCamcorderIntent() {
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    }

    private Intent createSoundRecorderIntent() {
        return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
    }

    /**
     * Looks up the path in the external images store, treating the URI's last segment as _id.
     * Returns "" when data or its URI is null or no row matches.
     */
    public String getFilePath(Intent data) {
        String path = "";
        if (data != null && data.getData() != null) {
            Uri uri = data.getData();
            String id = uri.getLastPathSegment();
            String[] column = {MediaStore.Images.Media.DATA};
            Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, "_id=?", new String[]{id}, null);
            int columnIndex = cursor.getColumnIndex(column[0]);
            if (cursor.moveToFirst()) {
                path = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * The name defaults to the URI's last path segment and is replaced by the first non-empty DATA
     * or DISPLAY_NAME value, cut to its final name part.
     */
    public void fileReceived(File file, SurveyEngine engine) {
        Uri uri = Uri.fromFile(file);
        if (uri == null) {
            return;
        }

        String filename = uri.getLastPathSegment();
        Cursor data = activity.getContentResolver().query(uri, new String[]{ImageColumns.DATA,  OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (data != null) {
            try {
                if (data.moveToNext()) {
                    // Example: a DATA value ending in /IMG_1.jpg gives the name IMG_1.jpg, and the
                    // loop stops there.
                    for (int i = 0; i < data.getColumnCount(); i++) {
                        String tmp = data.getString(i);
                        FLog.d(TAG, "Filename " + tmp + " (col " + data.getColumnName(i) + ")");
                        if (!TextUtils.isEmpty(tmp)) {
                            filename = new File(tmp).getName();
                            break;
                        }
                    }
                }
            } finally {
                // Closed in finally, so the cursor is released even if reading a column throws.
                data.close();
            }
        }
        long size = 0;
        try (InputStream is = activity.getContentResolver().openInputStream(uri)) {
            // The size is what available() reports on the freshly opened stream; it stays 0 if
            // opening or reading fails.
            size = is.available();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FLog.d(TAG, "size for " + filename + ": " + size + " Type " + activity.getContentResolver().getType(uri));
        // Reported under the variable and matrix kept from the last requestFile call.
        this.engine.fileSelected(currentVariable , filename, file, size, currentMatrix);
    }
}
