/*
 * Queries and updates files attached to respondents, for upload and cleanup. A file is tied to a
 * respondent through its respondent link ("respondent.id") or through its own respondentId field.
 * associateRespondentIds copies a real respondent id onto files found under a temporary one.
 * deleteWithData removes the file on disk and then the record, but only once the upload has
 * finished.
 */
package com.lanrolor.models.facades;

import android.content.Context;

import com.lanrolor.LanrolorApi;
import com.lanrolor.models.enums.FileUploadStatus;
import com.lanrolor.models.facades.operations.UpdateOperation;
import com.lanrolor.models.realm.RealmRespondentFile;
import com.lanrolor.utils.FileUtils;

import io.realm.Realm;
import io.realm.Sort;

import java.io.File;
import java.util.List;

public class RespondentFileFacade extends RealmFacade<RealmRespondentFile> {

    public final String TAG = RespondentFileFacade.class.getSimpleName();

    /**
     * Kept so deleteWithData can resolve the user directory.
     */
    private Context context;

    public RespondentFileFacade(Context ctx) {
        super(ctx, RealmRespondentFile.class);

        context = ctx;
    }

    /**
     * The filename argument is matched against the variableName field. Sorting by id in descending
     * order makes findFirst return the newest record when several match.
     */
    public RealmRespondentFile find(long respondentId, long surveyId, String filename, int matrix) {
        return realm.where(RealmRespondentFile.class)
                .equalTo("respondent.id", respondentId)
                .equalTo("surveyId", surveyId)
                .equalTo("variableName", filename)
                .equalTo("matrix", matrix)
                .sort("id", Sort.DESCENDING)
                .findFirst();
    }

    public List<RealmRespondentFile> findAll(long respondentId, long surveyId) {
        return realm.where(RealmRespondentFile.class)
                .equalTo("respondent.id", respondentId)
                .equalTo("surveyId", surveyId)
                .findAll();
    }

    /**
     * A respondent id of 0 means none has been assigned yet, so a Pending file qualifies once
     * either its own respondentId or its linked respondent's respondentId is non-zero.
     */
    public List<RealmRespondentFile> findAllToUpload() {
        return realm.where(RealmRespondentFile.class)
                .beginGroup()
                    .notEqualTo("respondentId", 0)
                .or()
                    .notEqualTo("respondent.respondentId", 0)
                .endGroup()
                .equalTo("status", FileUploadStatus.Pending.ordinal())
                .findAll();
    }

    public List<RealmRespondentFile> findAllFailed() {
        return realm.where(RealmRespondentFile.class)
                .equalTo("status", FileUploadStatus.Fail.ordinal())
                .or()
                .notEqualTo("status", FileUploadStatus.Uploaded.ordinal())
                .isNull("respondent")
                .findAll();
    }

    /**
     * Files are looked up by respondent.id equal to tempRespondentId, and each match gets
     * respondentId in its own update call.
     */
    public void associateRespondentIds(final long respondentId, long tempRespondentId, long surveyId) {
        for (RealmRespondentFile file : findAll(tempRespondentId, surveyId)) {
            update(file.getId(), new UpdateOperation<RealmRespondentFile>() {
                @Override
                public void update(RealmRespondentFile instance, Realm realm) {
                    instance.setRespondentId(respondentId);
                }
            });
        }
    }

    public void deleteWithData(long respondentFileId) {
        RealmRespondentFile respondentFile = find(respondentFileId);

        if (respondentFile == null) {
            return;
        }

        // Files that are not yet Uploaded return early here, so their data stays on disk.
        if (respondentFile.getStatus() != FileUploadStatus.Uploaded.ordinal()) {
            return;
        }

        // The file is resolved by name under the user directory for this context.
        FileUtils.safeDelete(new File(LanrolorApi.getUserDir(context), respondentFile.getFilename()));

        delete(respondentFileId);
    }
}
