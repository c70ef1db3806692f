/*
 * Uploads locally recorded respondent files to the server and records each upload's outcome on its
 * local row. sendPendingRespondentFiles picks either the failed rows or the rows waiting to upload
 * and starts one sendRespondentFile call for each. sendRespondentFile sends the file in a PUT
 * request, with the file's metadata as query parameters. A 200 response marks the row Uploaded and
 * then deletes it with its data. Other HTTP statuses and "Broken pipe" errors mark the row Fail
 * but still resolve the per-file promise; transport failures and other exceptions reject it and
 * leave the row unchanged.
 */
package com.lanrolor.network.syncservices;

import android.content.Context;

import com.lanrolor.LanrolorApi;
import com.lanrolor.models.enums.FileUploadStatus;
import com.lanrolor.models.enums.SyncEventType;
import com.lanrolor.models.facades.RespondentFileFacade;
import com.lanrolor.models.facades.SyncEventLogger;
import com.lanrolor.models.facades.operations.UpdateOperation;
import com.lanrolor.models.realm.RealmRespondentFile;
import com.lanrolor.network.RestClient;
import com.lanrolor.network.SyncParams;
import com.lanrolor.surveyengine.SurveyEngine;
import com.lanrolor.utils.DeferredFactory;
import com.lanrolor.utils.HttpUtils;
import com.lanrolor.utils.Promises;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Response;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class RespondentFileService implements SyncService {

    /**
     * When true, only rows returned by findAllFailed are sent; otherwise findAllToUpload decides
     * which rows are sent.
     */
    public boolean syncFailedOnly = false;

    public RespondentFileService()
    {
        super();
    }

    public RespondentFileService(boolean syncFailedOnly)
    {
        super();

        this.syncFailedOnly = syncFailedOnly;
    }

    /**
     * The copy is taken inside the try, so the loop below runs after the facade is closed and
     * works only on the list that copyFromRealm returned.
     */
    public Promise sendPendingRespondentFiles(final Context context) {
        final RespondentFileFacade respondentFileFacade = new RespondentFileFacade(context);
        List<RealmRespondentFile> files;

        try {
            if (syncFailedOnly){
                files = respondentFileFacade.copyFromRealm(respondentFileFacade.findAllFailed(), 3);
            }
            else {
                files = respondentFileFacade.copyFromRealm(respondentFileFacade.findAllToUpload(), 3);
            }
        }
        finally {
            // The facade is closed even when the query or the copy throws, and in that case the
            // exception propagates before any upload starts.
            respondentFileFacade.close();
        }

        List<Promise> promises = new ArrayList<>();

        // Every upload is started at once; nothing here limits how many requests run together.
        for (RealmRespondentFile respondentFile : files) {
            promises.add(sendRespondentFile(context, respondentFile));
        }

        return SyncEventLogger.promise(context,SyncEventType.Media,Promises.and(promises));
    }

    /**
     * Success path: the status is set to Uploaded first and the row is then deleted with its data.
     * Because the message passed is null, the earlier error message is left as it was.
     */
    private void updateRespondentFile(final Context context, final long respondentFileId) {
        updateRespondentFile(context,respondentFileId,FileUploadStatus.Uploaded, null);

        deleteRespondentFile(context, respondentFileId);
    }

    private void updateRespondentFile(final Context context, final long respondentFileId,
                                      final FileUploadStatus status, final String errorMessage){
        // Each call opens its own facade and closes it in finally, so these helpers can be called
        // from network callbacks without sharing state.
        RespondentFileFacade respondentFileFacade = new RespondentFileFacade(context);

        try{
            respondentFileFacade.update(respondentFileId, new UpdateOperation<RealmRespondentFile>() {
                @Override
                public void update(RealmRespondentFile entity, Realm realm) {
                    // The status is stored by ordinal, so reordering the FileUploadStatus
                    // constants would change the meaning of rows already saved.
                    entity.setStatus(status.ordinal());

                    // A null or empty message keeps whatever error message the row already had.
                    if (errorMessage != null && !errorMessage.isEmpty()) {
                        entity.setErrorMessage(errorMessage);
                    }
                }
            });
        }
        finally {
            respondentFileFacade.close();
        }
    }

    private void deleteRespondentFile(final Context context, final long respondentFileId){
        RespondentFileFacade respondentFileFacade = new RespondentFileFacade(context);

        try{
            respondentFileFacade.deleteWithData(respondentFileId);
        }
        finally {
            respondentFileFacade.close();
        }
    }

    public Promise sendRespondentFile(final Context context, final RealmRespondentFile respondentFile) {
        // The file belonging to the respondent currently open in SurveyEngine is skipped. Skipped
        // files resolve with null and leave their rows unchanged.
        if (respondentFile.getRespondent() != null && respondentFile.getRespondent().getId() == SurveyEngine.currentRespondentId)
            return DeferredFactory.createResolved(null);

        final File file = new File(LanrolorApi.getUserDir(context), respondentFile.getFilename());

        // Missing or zero-length files, and rows whose respondentId is 0, are also skipped as
        // resolved, without changing their status.
        if (!file.exists() || file.length() == 0 || respondentFile.getRespondentId() == 0) {
            return DeferredFactory.createResolved(null);
        }

        final Deferred future = DeferredFactory.createBackground();
        MediaType mediaType = MediaType.parse(respondentFile.getMediaType());

        RestClient.getDefault(context).builder(10*60).action("offline/respondent/file")
                .addPathSegment(respondentFile.getSurveyId())
                .addParameter("respondentId", respondentFile.getRespondentId())
                .addParameter("fileName", respondentFile.getFilename())
                .addParameter("mimeType", respondentFile.getMediaType())
                .addParameter("variableName", respondentFile.getVariableName())
                .addParameter("matrix", respondentFile.getMatrix())
                .put(file, mediaType)
                .then(new DoneCallback<Response>() {
                    @Override
                    public void onDone(Response response) {
                        final String errorMessagePrefix = "HTTP 404: ";
                        String lastExceptionMessage;
                        try {
                            // The body is closed before the status is checked, because only the
                            // status code and message are read.
                            response.body().close();

                            // Only exactly 200 counts as success; any other code, including other
                            // 2xx codes, takes the failure branch.
                            if (response.code() == 200) {
                                updateRespondentFile(context, respondentFile.getId());

                                future.resolve(null);
                            } else {
                                // A 404 whose reason phrase is "not found" in any case is stored
                                // as "HTTP 404: File size too large". Any other 404 gets the
                                // message of the generated exception.
                                if (response.code()==404&&response.message().equalsIgnoreCase("not found")){
                                    lastExceptionMessage = errorMessagePrefix + "File size too large";
                                }
                                else {
                                    lastExceptionMessage = HttpUtils.generateException(response).getLocalizedMessage();
                                }

                                updateRespondentFile(context, respondentFile.getId(),
                                    FileUploadStatus.Fail, lastExceptionMessage);

                                // The warning always logs the generated exception's message, even
                                // when the stored message is the file-size text.
                                LanrolorApi.logSyncWarning(HttpUtils.generateException(response).getLocalizedMessage());

                                // The promise resolves instead of rejecting, so an HTTP failure on
                                // one file is recorded on its row and does not reject this file's
                                // promise.
                                future.resolve(null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            // Only exceptions whose message contains "Broken pipe" are recorded as
                            // Fail. Any other exception rejects, and the row keeps its earlier
                            // status.
                            if (e.getLocalizedMessage().contains("Broken pipe")) {
                                updateRespondentFile(context, respondentFile.getId(),
                                    FileUploadStatus.Fail, e.getLocalizedMessage());

                                future.resolve(null);
                            }
                            else {
                                future.reject(e);
                            }
                        }
                    }
                }, new FailCallback<IOException>() {
                    @Override
                    public void onFail(IOException e) {
                        // Transport failures reject without updating the row.
                        future.reject(e);
                    }
                });

        return future;
    }

    @Override
    public Promise getSyncPromise(Context context, SyncParams syncParams) {
        // syncParams is ignored: every call sends all rows selected by syncFailedOnly.
        return sendPendingRespondentFiles(context);
    }
}
