package com.lanrolor.network.syncservices;

import android.content.Context;

import com.lanrolor.models.realm.RealmAudioFile;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;

/**
 * Bridges a promise's done callback to AudioFileService's upload-completion handling, passing
 * along the shared counters, failure flag, upload list and deferred so that every upload of a
 * batch updates the same state.
 */
public final class AudioFileSendCallback
    implements DoneCallback {
   private final AudioFileService audioFileService;
   private final AtomicBoolean hasFailed;
   private final AtomicInteger pendingCount;
   private final Context context;
   private final RealmAudioFile audioFile;
   private final AtomicInteger completedCount;
   private final List uploads;
   private final Deferred deferred;


   public AudioFileSendCallback (AudioFileService audioFileService, AtomicBoolean hasFailed, AtomicInteger pendingCount, Context context, RealmAudioFile audioFile, AtomicInteger completedCount, List uploads, Deferred deferred) {
      this.audioFileService = audioFileService;
      this.hasFailed = hasFailed;
      this.pendingCount = pendingCount;
      this.context = context;
      this.audioFile = audioFile;
      this.completedCount = completedCount;
      this.uploads = uploads;
      this.deferred = deferred;
   }

   @Override
   public final void onDone(Object result) {
      // The raw result is cast to Response, so this callback may only be attached to promises that
      // resolve with an okhttp Response.
      AudioFileService._lambda$sendAudioFile$0(audioFileService, hasFailed, pendingCount, context, audioFile, completedCount, uploads, deferred, (Response)result);
   }
}
