/*
 * Brings files that the user picks or captures for a survey question into the app and records them
 * for upload. After a file request returns, a worker thread copies the chosen content into the
 * user directory under a timestamp name, compressing images, and hands the copy to the
 * FileUploadNative interface that the constructor registered with the engine. Separate calls
 * store, find or delete the file and audio records, keyed by the engine's current respondent,
 * survey, variable and row, with new records marked Pending. In simulation mode, adding a file or
 * saving an audio recording writes no record.
 */
package com.lanrolor.surveyengine;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.lanrolor.LanrolorApi;
import com.lanrolor.logging.FLog;
import com.lanrolor.models.enums.FileUploadStatus;
import com.lanrolor.models.facades.AudioFileFacade;
import com.lanrolor.models.facades.RespondentFileFacade;
import com.lanrolor.models.realm.RealmRespondent;
import com.lanrolor.models.realm.RealmRespondentFile;
import com.lanrolor.utils.FileUtils;
import com.lanrolor.utils.Image;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RespondentFileManager {
    public final static String TAG = RespondentFileManager.class.getSimpleName();
    public Activity context;
    private SurveyEngine engine;
    public FileUploadInterface fileUpload;

    public RespondentFileManager(Activity context, SurveyEngine engine) {
        this.context = context;
        this.engine = engine;
        fileUpload = new FileUploadInterface(context,engine);
        // Registers fileUpload with the engine under the name FileUploadNative so the engine's
        // script side can call it by that name.
        this.engine.addJavascriptInterface(fileUpload,"FileUploadNative");
    }

    /**
     * Handles the result of a file request: saves the returned file to the
     * application data and passes it to the upload interface.
     */
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Results with any other request code are ignored, so an activity can forward every result
        // here.
        if (requestCode != FileUploadInterface.FILE_REQUEST_CODE) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            FLog.w(TAG, "File request was not OK.");
            return;
        }

        // The dialog is shown on the calling thread, and the copy runs on a new thread; both the
        // success branch and the IOException branch reach the dismiss call.
        engine.showProgressDialog();

        new Thread(() -> {
            File file;
            try {
                file = saveToApplicationData(data);
                // A zero-length copy is reported the same way as a missing one.
                if (file != null && file.length() != 0) {
                    fileUpload.fileReceived(file,engine);
                } else {
                    showErrorMessage(context.getString(R.string.error_file_not_saved));
                    FLog.e(TAG, "File could not be saved.");
                }
            } catch (IOException e) {
                showErrorMessage(context.getString(R.string.error_file_not_saved) + " " + e.getLocalizedMessage());
                e.printStackTrace();
            }
            engine.dismissProgressDialog();
        }).start();
    }

    private void showErrorMessage(final String message) {
        // The caller is the worker thread, so the Toast is posted to the UI thread.
        context.runOnUiThread(() -> {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        });
    }

    private File saveToApplicationData(Intent data) throws IOException {
        Uri selectedImage = null;
        // With no Uri in the result, the file is taken to be the camera output at fileUpload's
        // camera path; otherwise the returned Uri's content is copied.
        if(data == null || data.getData() == null) {
            selectedImage = null;
        } else {
            selectedImage = data.getData();
        }
        if(selectedImage == null) {
            return saveToApplicationData(new File(fileUpload.getCameraFilePath()));
        } else {
            return saveToApplicationData(data.getData());
        }
    }

    private String generateRandomFilename(String extension) {
        // The pattern gives eight date digits, an underscore and nine time digits down to
        // milliseconds, so two calls within the same millisecond yield the same name.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
        return dateFormat.format(new Date()) + "." + extension;
    }

    private File saveToApplicationData(Uri selectedImage) throws IOException {

        if(selectedImage == null) {
            return null;
        }

        // The stream is opened before the type lookup and is closed in the finally block, even
        // when saving throws.
        InputStream is = context.getContentResolver().openInputStream(selectedImage);
        String mimeType = getMimeType(selectedImage);
        // A MIME type that is null or unknown to MimeTypeMap gives a null extension, which falls
        // back to "bin".
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (extension == null) {
            extension = "bin";
        }
        // Have a more decent extension for Audios
        if(extension.equals("3gpp")) {
            extension = "mp5";
        }
        String randomFilename = generateRandomFilename(extension);
        File destinationFile = new File(LanrolorApi.getUserDir(context), randomFilename);

        try {
            // Only image types pass through Image.compressAndSave; every other type is written by
            // FileUtils.save.
            if (Image.isImageType(mimeType)) {
                Image.compressAndSave(is, destinationFile);
            } else {
                FileUtils.save(is, destinationFile);
            }
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return destinationFile;
    }

    public String getMimeType(Uri uri) {
        String mimeType = null;
        // Content Uris ask the ContentResolver for the type; other schemes derive it from the
        // URL's extension, lowercased first, so "photo.JPG" looks up "jpg".
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri
                    .toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());
        }
        return mimeType;
    }

    private File saveToApplicationData(File originalFile) throws IOException {
        if (originalFile == null) {
            return null;
        }
        String extension = FileUtils.getExtension(originalFile);
        String randomFilename = generateRandomFilename(extension);
        File destinationFile = new File(LanrolorApi.getUserDir(context), randomFilename);

        Image.compressAndSave(originalFile, destinationFile);

        return destinationFile;
    }

    /**
     * Find file (if exists) and delete it. If not found, do nothing.
     */
    public void removeFile(String variableId, int rowIndex) {
        RespondentFileFacade fileFacade = new RespondentFileFacade(context);
        // The facade is closed in the finally block even if find or delete throws.
        try {
            RealmRespondentFile file = fileFacade.find(engine.respondent.id, engine.survey.id, variableId, rowIndex);
            // Find returns null when nothing is stored for this respondent, survey, variable and
            // row, and then nothing is deleted.
            if (file != null) {
                fileFacade.delete(file.getId());
            }
        } finally {
            fileFacade.close();
        }
    }


    /**
     * Add new file to the Respondent file DB.
     */
    public void addFile(final String variableId, String originalFilePath, final File file, final int rowIndex) {

        // Nothing is recorded in simulation mode.
        if (engine.isSimulate()) {
            return;
        }

        RespondentFileFacade fileDAO = new RespondentFileFacade(context);
        try {
            final long fileSize = file.length();
            // The media type is derived from the saved copy's extension, not from the type
            // reported by the source, so "bin" files map to no type.
            final String mimeType = engine.getFileMimeType(file);
            // The builder runs with the facade's realm, so the respondent link is resolved inside
            // that realm by id.
            fileDAO.create((b, realm) -> {
                b.setFilename(file.getName());
                b.setSurveyId(engine.survey.id);
                b.setRespondent(realm.where(RealmRespondent.class).equalTo("id", engine.respondent.id).findFirst());
                b.setMediaType(mimeType);
                b.setOriginalFilePath(originalFilePath);
                b.setSize(fileSize);
                b.setVariableName(variableId);
                b.setMatrix(rowIndex);
                // The status is stored as the enum's ordinal, so reordering the FileUploadStatus
                // constants changes what stored values mean.
                b.setStatus(FileUploadStatus.Pending.ordinal());
            });
            FLog.i(TAG, "File '" + file + "' (" + FileUtils.getHumanReadableSize(fileSize) + ") saved successfully.");
        } finally {
            fileDAO.close();
        }
    }

    /**
     * Returns the stored file for the given variable and row.
     */
    public File getFile(String variableId, int rowIndex) {
        // The path is built from the stored filename in the user directory; whether the file still
        // exists there is not checked.
        RespondentFileFacade fileDAO = new RespondentFileFacade(context);
        try {
            // A missing record makes the next line throw a NullPointerException.
            RealmRespondentFile rFile = fileDAO.find(engine.respondent.id, engine.survey.id,variableId, rowIndex);
            return new File(LanrolorApi.getUserDir(context),rFile.getFilename());
        } finally {
            fileDAO.close();
        }
    }

    /**
     * Records the recording that already sits at originalFile without copying it, and returns that
     * same File, or null in simulation mode.
     */
    public File saveAudioRecording(final String variableId, int rowIndex, final long audioLength, String originalFile) {

        if (engine.isSimulate()) {
            return null;
        }
        // Respondent id is captured before the record is created
        final long respondentId = engine.respondent.id;
        AudioFileFacade fileDAO = new AudioFileFacade(context);
        File file;
        try {
            file = new File(originalFile);
            // File.length returns 0 for a path that does not exist, so a missing recording is
            // stored with size 0.
            final long fileSize = file.length();
            fileDAO.create((b, realm) -> {
                b.setFilename(file.getName());
                b.setAudioLength(audioLength);
                b.setSurveyId(engine.survey.id);
                b.setSize(fileSize);
                b.setVariableName(variableId);
                b.setMatrix(rowIndex);
                b.setRespondent(realm.where(RealmRespondent.class).equalTo("id", respondentId).findFirst());
                b.setStatus(FileUploadStatus.Pending.ordinal());
            });
            FLog.i(TAG, "File '" + file + "' saved successfully.");
        } finally {
            fileDAO.close();
        }
        return file;
    }

}
