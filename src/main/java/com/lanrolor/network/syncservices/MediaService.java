/*
 * Brings locally recorded media files in line with the server. getMediaFiles starts one download
 * for each media record not yet downloaded and one freshness check for each downloaded one,
 * optionally limited to a survey. It combines all of these promises into one logged sync event.
 * The freshness check sends a HEAD request and compares the server's Last-Modified time with the
 * local file's modification time, re-downloading through getMediaFile when they differ.
 * getMediaFile marks the record downloaded once the file exists.
 */
package com.lanrolor.network.syncservices;

import android.content.Context;

import com.lanrolor.models.enums.SyncEventType;
import com.lanrolor.models.facades.MediaFacade;
import com.lanrolor.models.facades.SyncEventLogger;
import com.lanrolor.models.facades.operations.UpdateOperation;
import com.lanrolor.models.realm.RealmMedia;
import com.lanrolor.models.viewmodels.MediaVM;
import com.lanrolor.network.RestClient;
import com.lanrolor.network.SyncParams;
import com.lanrolor.utils.DeferredFactory;
import com.lanrolor.utils.Promises;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class MediaService implements SyncService {
    private static final String TAG = MediaService.class.getSimpleName();

    /**
     * A surveyId of zero or less selects media across all surveys; a positive value restricts both
     * queries to that survey.
     */
    public Promise getMediaFiles( final Context context, final long surveyId){

        MediaFacade facade = new MediaFacade(context);

        List<Promise> promises = new ArrayList<Promise>();

        try {
            List<RealmMedia> mediaToDownload = surveyId > 0 ? facade.findAllToDownload(surveyId) : facade.findAllToDownload();

            for( RealmMedia media : mediaToDownload){
                // Records are wrapped in view models before the facade closes in the finally
                // block, because the requests complete after that.
                promises.add(getMediaFile(context, new MediaVM(media)));
            }

            List<RealmMedia> mediaDownloaded = surveyId > 0 ? facade.findAllDownloaded(surveyId) : facade.findAllDownloaded();

            for(RealmMedia media : mediaDownloaded){
                promises.add(updateMediaFile(context, new MediaVM(media)));
            }

        }finally {
            facade.close();
        }

        return SyncEventLogger.promise(context, SyncEventType.Media, Promises.wait(promises), surveyId);
    }

    /**
     * Resolves with the HEAD response when the file is unchanged, or with the downloaded file when
     * it was fetched again.
     */
    public Promise updateMediaFile(final Context context, final MediaVM media){

        final Deferred future = DeferredFactory.createBackground();

        RestClient
                .getDefault(context)
                .builder(15)
                .url(media.url)
                .head()
                .then(new DoneCallback<Response>() {
                    @Override
                    public void onDone(Response response) {
                        //If it has changed, redownload media
                        try {
                            if (response.code() != 200) {
                                response.body().close();
                                future.reject(response);
                                return;
                            }

                            // File.lastModified returns 0 for a missing local file, which differs
                            // from any real remote date and so forces a download. A missing
                            // Last-Modified header makes getDate return null, and the resulting
                            // exception is caught below as a rejection.
                            long localDate = media.getPath(context).lastModified();
                            long remoteDate = response.headers().getDate("Last-Modified").getTime();

                            response.body().close();

                            // Only exact equality counts as unchanged. For example, local 1000 and
                            // remote 2000 trigger a download, and so would remote 500.
                            if (remoteDate != localDate) {
                                getMediaFile(context, media)
                                        .then(new DoneCallback<File>() {
                                            @Override
                                            public void onDone(File file) {
                                                future.resolve(file);
                                            }
                                        }, new FailCallback<Exception> (){
                                            @Override
                                            public void onFail(Exception e) {
                                                future.reject(e);
                                            }
                                        });
                            }else{
                                future.resolve(response);
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                            response.body().close();
                            future.reject(e);
                        }
                    }
                }, new FailCallback<IOException>() {
                    @Override
                    public void onFail(IOException e) {
                        future.reject(e);
                    }
                });
        return future;
    }

    /**
     * Returns the download promise. Marking the record downloaded is a side effect whose failure
     * is only logged, so that failure does not reach the returned promise.
     */
    public Promise<File, Exception, Object> getMediaFile(final Context context, final MediaVM media){
        return RestClient
                .getDefault(context)
                .builder(15)
                .url(media.url)
                .download(media.getPath(context))
                .then(new DoneCallback<File>() {
                    @Override
                    public void onDone(File file) {
                        // A null or absent file leaves the record not downloaded, so the next sync
                        // selects it for download again.
                        if(file != null && file.exists()) {
                            MediaFacade facade = new MediaFacade(context);
                            try {
                                facade.update(media.id, new UpdateOperation<RealmMedia>() {
                                    @Override
                                    public void update(RealmMedia media, Realm realm) {
                                        media.setDownloaded(true);
                                    }
                                });
                            } catch(Exception e){
                                e.printStackTrace();
                            } finally {
                                facade.close();
                            }
                        }
                    }
                });
    }

    @Override
    public Promise getSyncPromise(Context context, SyncParams syncParams) {
        // Passes the survey filter from syncParams, where zero or less means all surveys.
        return getMediaFiles(context, syncParams.surveyId);
    }
}
