/*
 * Uploaded or audio file belonging to a respondent, copied from either Realm record type into one
 * shape and told apart by type. Paths resolve under the user folder, with audio files in its
 * "audio" subfolder. Opening a file copies it into the cache and hands a FileProvider uri to a
 * viewer. Deletion and respondent reassignment go through the facade that matches the type, which
 * is closed after its single call.
 */
package com.lanrolor.models.viewmodels;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.lanrolor.LanrolorApi;
import com.lanrolor.logging.FLog;
import com.lanrolor.models.facades.AudioFileFacade;
import com.lanrolor.models.facades.RespondentFileFacade;
import com.lanrolor.models.facades.operations.UpdateOperation;
import com.lanrolor.models.realm.RealmAudioFile;
import com.lanrolor.models.realm.RealmRespondentFile;
import com.lanrolor.utils.FileUtils;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;

public class RespondentFileVM {
    public static final String TAG = RespondentVM.class.getSimpleName();

    /**
     * Kind codes held in type. Uploads are the default, and only the RealmAudioFile constructor
     * switches to audio.
     */
    private static final int FILE_AUDIO = 0;
    private static final int FILE_UPLOAD = 1;

    public long realmId;

    public int type = FILE_UPLOAD;
    public long respondentId;
    /**
     * True when the linked respondent object exists; respondentId is copied as stored,
     * independently of it.
     */
    public boolean hasRespondent;
    public String filename;
    public String variable;
    public long size;
    public long surveyId;
    public String reason;

    /**
     * Both constructors copy the same fields; only type differs.
     */
    public RespondentFileVM(RealmRespondentFile realmFile) {
        this.realmId = realmFile.getId();
        this.hasRespondent = realmFile.getRespondent() != null;
        this.respondentId = realmFile.getRespondentId();
        this.filename = realmFile.getFilename();
        this.surveyId = realmFile.getSurveyId();
        this.variable = realmFile.getVariableName();
        this.size = realmFile.getSize();
        this.reason = realmFile.getErrorMessage();
    }

    public RespondentFileVM(RealmAudioFile realmFile) {
        this.type = FILE_AUDIO;
        this.realmId = realmFile.getId();
        this.hasRespondent = realmFile.getRespondent() != null;
        this.respondentId = realmFile.getRespondentId();
        this.filename = realmFile.getFilename();
        this.surveyId = realmFile.getSurveyId();
        this.variable = realmFile.getVariableName();
        this.size = realmFile.getSize();
        this.reason = realmFile.getErrorMessage();
    }

    /**
     * Files with the mp5 extension are reported as video/mpeg; other extensions are looked up
     * in the MIME type map.
     *
     * @return The file's mime type, or null if unknown
     */
    public String getFileMimeType(File file) {
        String extension = FileUtils.getExtension(file);

        switch (extension) {
            case "mp5":
                return "video/mpeg";
        }

        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }


    @Override
    public String toString() {
        // Two lines: the filename with its human-readable size, then the survey id and the
        // variable, separated by a bullet.
        return String.format("%s (%s)\nSurvey id: %d \u2022 Variable: %s", filename, FileUtils.getHumanReadableSize(size), surveyId, variable);
    }

    /**
     * Audio files sit in "audio" under the user folder and uploads sit directly in it. The stored
     * filename is used as given.
     */
    public File getFile(Activity activity) {
        File baseDir = LanrolorApi.getUserDir(activity);
        if (type == FILE_AUDIO) baseDir = new File(baseDir, "audio");
        return new File(baseDir, this.filename);
    }

    public void openFile(Activity activity) {
        File originalFilepath = getFile(activity);
        // The file is copied to the app's private cache, which the FileProvider shares with the
        // viewer alone. A failed copy is logged and no viewer is launched.
        File outputFile = new File(activity.getCacheDir(), originalFilepath.getName());

        try {
            FileUtils.copy(originalFilepath, outputFile);
        } catch (IOException e) {
            FLog.e(TAG, e);
            return;
        }

        // The authority has to match the FileProvider declared for the app. Read permission is
        // granted only for this one uri.
        Uri parsedUri = FileProvider.getUriForFile(activity, "com.lanrolor.voxcomobile.fileprovider", outputFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type comes from the copy's extension; an unknown extension leaves the intent
        // with a null type.
        intent.setDataAndType(parsedUri, getFileMimeType(outputFile));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    /**
     * Calls deleteWithData, keyed by realmId, on the facade matching the type.
     */
    public void permanentlyDelete(Context ctx) {
        if (type == FILE_AUDIO) {
            AudioFileFacade facade = new AudioFileFacade(ctx);
            facade.deleteWithData(this.realmId);
            facade.close();
        } else {
            RespondentFileFacade facade = new RespondentFileFacade(ctx);
            facade.deleteWithData(this.realmId);
            facade.close();
        }
    }

    /**
     * The new id is written inside the facade's update callback on the record found by realmId.
     * This VM's own respondentId field is left unchanged.
     */
    public void setRespondentId(Context ctx, final int newRespondentId) {
        if (type == FILE_AUDIO) {
            AudioFileFacade facade = new AudioFileFacade(ctx);
            facade.update(this.realmId, new UpdateOperation<RealmAudioFile>() {
                @Override
                public void update(RealmAudioFile file, Realm realm) {
                    file.setRespondentId(newRespondentId);
                }
            });
            facade.close();
        } else {
            RespondentFileFacade facade = new RespondentFileFacade(ctx);
            facade.update(this.realmId, new UpdateOperation<RealmRespondentFile>() {
                @Override
                public void update(RealmRespondentFile file, Realm realm) {
                    file.setRespondentId(newRespondentId);
                }
            });
            facade.close();
        }
    }

}
