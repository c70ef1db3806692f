/*
 * Uploads locally recorded audio files to the server, then marks each uploaded record and deletes
 * it together with its data. sendPendingAudioFiles picks the records to upload, or only failed
 * ones when syncFailedOnly is set, and drops those whose survey no longer exists locally. It
 * starts one upload per remaining record. Each upload splits the file into parts and sends them
 * one after another to the multipart action, retrying a failing part. If the server answers 404 to
 * a part, it falls back to a single whole-file PUT. Failures past the retry limit are written to
 * the record as status and message, and the per-file promises are combined and logged as a Media
 * sync event.
 */
package com.lanrolor.network.syncservices;

import android.content.Context;

import com.lanrolor.LanrolorApi;
import com.lanrolor.models.enums.FileUploadStatus;
import com.lanrolor.models.enums.SyncEventType;
import com.lanrolor.models.facades.AudioFileFacade;
import com.lanrolor.models.facades.SurveyFacade;
import com.lanrolor.models.facades.SyncEventLogger;
import com.lanrolor.models.facades.operations.UpdateOperation;
import com.lanrolor.models.realm.RealmAudioFile;
import com.lanrolor.models.realm.RealmSurvey;
import com.lanrolor.network.RestClient;
import com.lanrolor.network.SyncParams;
import com.lanrolor.utils.DeferredFactory;
import com.lanrolor.utils.FileUtils;
import com.lanrolor.utils.HttpUtils;
import com.lanrolor.utils.Promises;

import io.realm.Realm;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;

public class AudioFileService implements SyncService
{
    /**
     * When true, only records from findAllFailed are resent; otherwise findAllToUpload chooses
     * them. The field is public and non-final, so it can also be changed after construction.
     */
    public boolean syncFailedOnly = false;

    public AudioFileService()
    {
    }

    public AudioFileService(boolean syncFailedOnly)
    {
        this.syncFailedOnly = syncFailedOnly;
    }

    @Override
    public Promise getSyncPromise(Context context, SyncParams syncParams)
    {
        return sendPendingAudioFiles(context);
    }

    public Promise sendPendingAudioFiles(Context context)
    {
        List<Promise> promises = new ArrayList<>();
        AudioFileFacade facade = new AudioFileFacade(context);
        try
        {
            // The survey facade is nested inside the audio facade's try, so both are closed, in
            // reverse order, even if a lookup or delete throws.
            SurveyFacade surveyFacade = new SurveyFacade(context);
            try
            {
                // work on detached copies (max depth 3) of the files to send.
                for (RealmAudioFile realmDetachedAudioFile : facade.copyFromRealm(syncFailedOnly ? facade.findAllFailed() : facade.findAllToUpload(), 3))
                {
                    // make sure survey is there.
                    RealmSurvey survey = surveyFacade.find(realmDetachedAudioFile.getSurveyId());
                    // A record whose survey is gone is not uploaded: its recording and its state
                    // record are removed, and no promise is added for it.
                    if (survey == null)
                    {
                        // delete file
                        File audioFile = new File(getAudioRecordingFolder(context), realmDetachedAudioFile.getFilename());
                        audioFile.delete();

                        // delete state record.
                        facade.delete(realmDetachedAudioFile.getId());
                    }
                    else
                    {
                        promises.add(sendAudioFile(context, realmDetachedAudioFile));
                    }
                }
            }
            finally
            {
                surveyFacade.close();
            }
        }
        finally
        {
            facade.close();
        }
        return SyncEventLogger.promise(context, SyncEventType.Media, Promises.and(promises));
    }


    private File getAudioRecordingFolder(Context context)
    {
        return new File(LanrolorApi.getUserDir(context), "audio");
    }

    /**
     * Success path: the record is set to Uploaded and then deleted with its data, so it is no
     * longer among the records to send.
     */
    private void updateAudioFile(Context context, long audioFileId)
    {
        updateAudioFile(context, audioFileId, FileUploadStatus.Uploaded, null);
        deleteAudioFile(context, audioFileId);
    }

    private void deleteAudioFile(Context context, long audioFileId)
    {
        AudioFileFacade facade = new AudioFileFacade(context);
        try
        {
            facade.deleteWithData(audioFileId);
        }
        finally
        {
            facade.close();
        }
    }

    /**
     * Stores the status as its enum ordinal. The error message is written only when it is
     * non-empty, so a null or empty message keeps whatever message the record already had.
     */
    private void updateAudioFile(Context context, long audioFileId, final FileUploadStatus status, final String errorMessage)
    {
        AudioFileFacade facade = new AudioFileFacade(context);
        try
        {
            facade.update(audioFileId, new UpdateOperation<RealmAudioFile>()
            {
                @Override
                public void update(RealmAudioFile element, Realm realm)
                {
                    element.setStatus(status.ordinal());
                    if (errorMessage != null && !errorMessage.isEmpty())
                    {
                        element.setErrorMessage(errorMessage);
                    }
                }
            });
        }
        finally
        {
            facade.close();
        }
    }

    /**
     * Marks the record as failed with the exception's localized message and also reports that
     * message as a sync warning.
     */
    private void updateAudioFileError(Context context, long audioFileId, Exception e)
    {
        updateAudioFile(context, audioFileId, FileUploadStatus.Fail, e.getLocalizedMessage());
        LanrolorApi.logSyncWarning(e.getLocalizedMessage());
    }

    /**
     * Uploads one record. The returned deferred resolves with null on success, and also after a
     * failure has been recorded on the record. It rejects on transport failures, interruptions and
     * exceptions other than a broken pipe. A missing local file counts as done and returns an
     * already resolved promise. Parts are sent in a loop on the calling thread, each waited for,
     * so they go strictly in order. The whole-file fallback is not waited for; the method returns
     * at once and that request's callback settles the deferred.
     */
    public Promise sendAudioFile(final Context context, final RealmAudioFile detachedAudioFile)
    {
        // see if audio file exists.
        final File audioFile = new File(getAudioRecordingFolder(context), detachedAudioFile.getFilename());
        if (!audioFile.exists())
        {
            return DeferredFactory.createResolved(null);
        }

        final Deferred deferred = DeferredFactory.createBackground();

        try
        {
            // The file is split once, up front; an exception thrown by the split is caught by the
            // outer catch and rejects the deferred.
            final List<File> splitFiles = FileUtils.splitFile(audioFile, 1);

            // tryCount counts failed attempts for the current part, partNumber indexes the next
            // part to send, and useMultipart switches off for good after a 404. They are atomics
            // because the callbacks must change them and Java lambdas can only capture effectively
            // final variables.
            final AtomicInteger tryCount = new AtomicInteger(0);
            final AtomicInteger partNumber = new AtomicInteger(0);
            final AtomicBoolean useMultipart = new AtomicBoolean(true);
            // The size of the whole file, sent with every part and with the whole-file upload.
            final long totalSize = audioFile.length();

            // at first, we assume we can use the multipart action; an empty file has no parts and goes whole.
            useMultipart.set(!splitFiles.isEmpty());
            // Runs while parts remain, or once more after multipart was switched off so the whole
            // file gets sent. Example: three parts each answered 200 take three passes and leave
            // partNumber at 3. A 404 on part 0 leaves partNumber at 0 and switches multipart off,
            // so the next pass sends the whole file.
            while (partNumber.get() < splitFiles.size() || !useMultipart.get())
            {
                // The mode is captured before sending so the check further down matches the
                // request just made, even if the callback turns multipart off meanwhile.
                final boolean multipart = useMultipart.get();
                Promise<Response, Exception, Void> promise = ((Promise<Response, Exception, Void>) sendAudioFile(context, detachedAudioFile, multipart ? splitFiles.get(partNumber.get()) : audioFile, multipart, totalSize))
                        .then(result ->
                        {

                            try
                            {
                                // The body is closed first on every path, since only the status
                                // code is used.
                                result.body().close();
                                // we tried the multipart action, but we get a 404. we fall back to regular send without splitting.
                                if (result.code() == HttpURLConnection.HTTP_NOT_FOUND && useMultipart.get())
                                {
                                    useMultipart.set(false);
                                    return;
                                }

                                if (result.code() != HttpURLConnection.HTTP_OK)
                                {
                                    // only log failures when they occur more than a certain number of time.
                                    // The whole-file upload is sent once: the loop does not wait to retry it.
                                    if (useMultipart.get() && tryCount.getAndIncrement() < 3)
                                    {
                                        return;
                                    }

                                    // After the retry limit, or on any non-200 for the whole-file
                                    // upload, the failure is stored on the record. Setting
                                    // partNumber to the part count ends the loop, and the deferred
                                    // resolves rather than rejects, so the error is reported
                                    // through the record.
                                    updateAudioFileError(context, detachedAudioFile.getId(), HttpUtils.generateException(result));
                                    // stop processing
                                    partNumber.set(splitFiles.size());
                                    deferred.resolve(null);
                                    return;
                                }

                                // Each success resets the retry count, so every part gets its own
                                // three retries.
                                tryCount.set(0);
                                partNumber.incrementAndGet();
                                // resolve once all parts are sent, or after the single non-multipart upload.
                                if (useMultipart.get() && partNumber.get() < splitFiles.size())
                                {
                                    return;
                                }
                                // Marked uploaded, and deleted, only once the last part is sent.
                                updateAudioFile(context, detachedAudioFile.getId());
                                deferred.resolve(null);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                // Exceptions here share the retry count with bad statuses. After
                                // three retries, a broken pipe is recorded on the record and
                                // resolves, while any other exception rejects.
                                if (tryCount.getAndIncrement() < 3)
                                {
                                    return;
                                }
                                if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("Broken pipe"))
                                {
                                    updateAudioFileError(context, detachedAudioFile.getId(), e);
                                    // stop processing
                                    partNumber.set(splitFiles.size());
                                    deferred.resolve(null);
                                }
                                else
                                {
                                    deferred.reject(e);
                                }
                            }
                        }, e -> {
                            // stop processing
                            partNumber.set(splitFiles.size());
                            // When the request itself fails, moving partNumber past the last part
                            // ends the loop and the error rejects the upload.
                            deferred.reject(e);
                        });
                // without multipart the whole file goes in one request, so there is nothing left to wait for here;
                // a part's 404 may already have turned multipart off, and the whole file is still to be sent.
                if (!multipart)
                {
                    return deferred;
                }

                try
                {
                    // Blocks the calling thread until this part's request settles, which keeps the
                    // parts sequential.
                    promise.waitSafely();
                }
                catch (InterruptedException e)
                {
                    // An interrupted wait rejects the upload and leaves the remaining parts
                    // unsent.
                    deferred.reject(e);
                    return deferred;

                }
            }
        }
        catch (Exception e)
        {
            // Only a still-pending deferred is rejected, because a callback may already have
            // resolved or rejected it.
            if (deferred.promise().isPending())
                deferred.reject(e);
        }

        return deferred;
    }

    /**
     * Targets offline/audiorecording, or its /multipart variant, with the survey id as a path
     * segment and the respondent id, audio length and variable name as query parameters.
     */
    private RestClient.Builder buildRequest(Context context, RealmAudioFile detachedAudioFile, boolean useMultipart)
    {
        String action = "offline/audiorecording" + (useMultipart ? "/multipart" : "");

        return RestClient.getDefault(context)
                .builder(600)
                .action(action)
                .addPathSegment(detachedAudioFile.getSurveyId())
                .addParameter("respondentId", detachedAudioFile.getRespondentId())
                .addParameter("audioLength", detachedAudioFile.getAudioLength())
                .addParameter("variableName", detachedAudioFile.getVariableName());
    }

    /**
     * Sends one PUT of the given file, either a part or the whole recording, adding streamPosition
     * and totalSize to the request from buildRequest. streamPosition stays -1 when the name lacks
     * ".splitPart."; otherwise it is the integer after the last split, e.g. a name ending
     * ".splitPart.2" gives 2. A non-numeric suffix throws NumberFormatException.
     */
    public Promise sendAudioFile(final Context context, final RealmAudioFile detachedAudioFile, File audioFile, boolean useMultipart, long totalSize)
    {
        int streamPosition = -1;

        // we detect a file that is part of a split.
        if (audioFile.getName().contains(".splitPart."))
        {
            String[] parts = audioFile.getName().split(".splitPart.");
            streamPosition = Integer.valueOf(parts[parts.length - 1]);
        }

        return buildRequest(context, detachedAudioFile, useMultipart)
                .addParameter("streamPosition", streamPosition)
                .addParameter("totalSize", totalSize)
                .put(audioFile);
    }
}
