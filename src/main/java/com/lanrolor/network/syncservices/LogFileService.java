/*
 * Uploads the device's log files to the server, one POST per file, and stores when the pass ran so
 * later passes pick up only newer files. sendMobileLogs chooses the files, and sendMobileLog sends
 * each one with its date, name, type and device details.
 */
package com.lanrolor.network.syncservices;

import android.content.Context;

import com.lanrolor.LanrolorSettings;
import com.lanrolor.logging.FLog;
import com.lanrolor.models.dto.DeviceDTO;
import com.lanrolor.models.enums.MobileOfflineLogType;
import com.lanrolor.network.RestClient;
import com.lanrolor.network.SyncParams;
import com.lanrolor.utils.DateHelper;
import com.lanrolor.utils.DeferredFactory;
import com.lanrolor.utils.HttpUtils;
import com.lanrolor.utils.Promises;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;

public class LogFileService implements SyncService {
    /**
     * Value the deferred resolves with when the server answers 404.
     */
    private final long DISCOVERY_FAILED = 256;

    private Promise sendMobileLog(final Context context, File logFile, MobileOfflineLogType type) {
        final Deferred<Object, Exception, Object> deferred = DeferredFactory.createBackground();
        RestClient client = RestClient.getDefault(context);
        Date fileDate = new Date(logFile.lastModified());
        client.builder().
                action("offline/mobilelogs").
                addParameter("fileDate", DateHelper.getIso8601DateFormat().format(fileDate)).
                addParameter("fileName", logFile.getName()).
                addParameter("type", type).
                addParameter("deviceModel", DeviceDTO.getDeviceName()).
                addParameter("deviceUuid", LanrolorSettings.getDeviceUuid(context)).
                post(logFile).then((resp) -> {
            // The body is closed before the status check because no branch reads it; every
            // outcome, a transport failure included, resolves the deferred instead of rejecting
            // it.
            resp.body().close();
            if (resp.code() == 404) {
                deferred.resolve(DISCOVERY_FAILED);
            } else {
                if (resp.code() != 200) {
                    deferred.resolve(HttpUtils.generateException(resp));
                } else
                    deferred.resolve(null);
            }
        }, (e) -> deferred.resolve(e));
        return deferred;
    }

    private MobileOfflineLogType getLogTypeForFile(File logFile) {
        // Prefixes are tested in order: a name starting with log.surveyengine is Interview, one
        // starting with log.sync is Sync, and anything else is Debug.
        if (logFile.getName().startsWith("log.surveyengine"))
            return MobileOfflineLogType.Interview;
        else if (logFile.getName().startsWith("log.sync"))
            return MobileOfflineLogType.Sync;
        return MobileOfflineLogType.Debug;
    }

    private Promise sendMobileLogs(final Context context) {
        List<Promise> promises = new ArrayList<>();

        // Send logs to server that have not been sent yet
        Date currentDate = new Date();
        Date lastSyncTime = LanrolorSettings.LOGSYNCTIME.getDate(context);

        List<File> logFiles = FLog.list();
        if (logFiles != null) {
            for (File logFile : logFiles) {
                Date fileDate = new Date(logFile.lastModified());
                if (logFile.getName().startsWith("log.sync.MESSAGE."))
                    continue; // Sync messages are not sent
                // A file is sent when no pass has run yet or its modification time is not before
                // the stored stamp, so a file modified at 10:00 with a stamp of 10:00 is still
                // sent; the file FLog is writing now is skipped.
                if (lastSyncTime == null || !fileDate.before(lastSyncTime)) {
                    if (!logFile.getName().equals(FLog.getFilename())) {
                        promises.add(sendMobileLog(context, logFile, this.getLogTypeForFile(logFile)));
                    }
                }
            }
        }
        // The saved stamp is the time taken before the files were listed, so a file modified while
        // uploads run is not before it and goes out again on the next pass.
        return Promises.and(promises).done((r) -> {
            LanrolorSettings.LOGSYNCTIME.set(context, currentDate);
        });
    }

    @Override
    public Promise getSyncPromise(Context context, SyncParams params) {
        return this.sendMobileLogs(context);
    }
}
