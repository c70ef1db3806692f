/*
 * Queries and updates Realm audio file records through the shared RealmFacade helpers. Lookups
 * work by respondent link, survey, variable and matrix, and the class also selects the
 * pending-upload set and the failed set. Upload status is stored as a FileUploadStatus ordinal.
 * Only files recorded as uploaded can be removed, together with their audio file on disk.
 */
package com.lanrolor.models.facades;

import android.content.Context;

import com.lanrolor.LanrolorApi;
import com.lanrolor.models.enums.FileUploadStatus;
import com.lanrolor.models.facades.operations.UpdateOperation;
import com.lanrolor.models.realm.RealmAudioFile;
import com.lanrolor.utils.FileUtils;

import io.realm.Realm;

import java.io.File;
import java.util.List;

public class AudioFileFacade extends RealmFacade<RealmAudioFile> {

    /**
     * Kept so the user directory can be found when deleting audio files.
     */
    private Context context;

    /**
     * The caller is responsible for closing the facade when finished.
     *
     * @param context Context used to open the database from
     */
    public AudioFileFacade(Context context) {
        super(context, RealmAudioFile.class);
        this.context = context;
    }

    /**
     * Returns the first record matching all four keys, or null when none match.
     */
    public RealmAudioFile find(long respondentId, long surveyId, String variableName, int matrix) {
        return realm.where(RealmAudioFile.class)
                .equalTo("respondent.id", respondentId)
                .equalTo("surveyId", surveyId)
                .equalTo("variableName", variableName)
                .equalTo("matrix", matrix)
                .findFirst();
    }

    public List<RealmAudioFile> findAll(long respondentId) {
        return realm.where(RealmAudioFile.class)
                .equalTo("respondent.id", respondentId)
                .findAll();
    }

    public List<RealmAudioFile> findAll(long respondentId, long surveyId) {
        return realm.where(RealmAudioFile.class)
                .equalTo("respondent.id", respondentId)
                .equalTo("surveyId", surveyId)
                .findAll();
    }

    /**
     * The group makes Pending required for both branches; for example, a record with respondentId
     * 0 but a linked respondent whose respondentId is 5 still qualifies.
     */
    public List<RealmAudioFile> findAllToUpload() {
        return realm.where(RealmAudioFile.class)
                .beginGroup()
                .notEqualTo("respondentId", 0)
                .or()
                .notEqualTo("respondent.respondentId", 0)
                .endGroup()
                .equalTo("status", FileUploadStatus.Pending.ordinal())
                .findAll();
    }

    public List<RealmAudioFile> findAllFailed() {
        return realm.where(RealmAudioFile.class)
                .equalTo("status", FileUploadStatus.Fail.ordinal())
                .or()
                .notEqualTo("status", FileUploadStatus.Uploaded.ordinal())
                .isNull("respondent")
                .findAll();
    }

    /**
     * Records are selected by the linked respondent's id, but only their respondentId field is
     * rewritten, one update per record; the link itself stays on the old respondent.
     */
    public void associateRespondentIds(final long respondentId, long oldRespondentId, final long surveyId) {
        List<RealmAudioFile> audioFiles = findAll(oldRespondentId, surveyId);
        for (RealmAudioFile audio : audioFiles) {
            update(audio.getId(), new UpdateOperation<RealmAudioFile>() {
                @Override
                public void update(RealmAudioFile entity, Realm realm) {
                    entity.setRespondentId(respondentId);
                }
            });
        }
    }

    /**
     * Only records whose status is Uploaded are removed; pending, failed or missing records are
     * left untouched. The filename is read from the row before delete runs.
     */
    public void deleteWithData(long id) {
        RealmAudioFile row = find(id);
        if (row == null) {
            return;
        } else if(row.getStatus() == FileUploadStatus.Uploaded.ordinal()){
            File audioDir = new File(LanrolorApi.getUserDir(context), "audio");
            File audioFile = new File(audioDir, row.getFilename());
            FileUtils.safeDelete(audioFile);
            delete(id);
            return;
        }
    }
}
