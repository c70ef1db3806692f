/*
 * Media record copied from Realm, with helpers that turn a server-relative url into an absolute
 * one using the configured server, and that place the downloaded media at medias/<uuid>.bin in the
 * user folder.
 */
package com.lanrolor.models.viewmodels;

import android.content.Context;

import com.lanrolor.LanrolorApi;
import com.lanrolor.LanrolorSettings;
import com.lanrolor.logging.FLog;
import com.lanrolor.models.realm.RealmMedia;

import java.io.File;

import okhttp3.HttpUrl;

public class MediaVM {
    private static final String TAG = MediaVM.class.getSimpleName();
    public long id;
    public String uuid;
    public boolean downloaded;
    public String url;

    public MediaVM(RealmMedia media) {
        this.id = media.getId();
        this.uuid = media.getUuid();
        this.url = media.getUrl();
        this.downloaded = media.isDownloaded();
    }

    public static String toAbsoluteUrl(Context ctx, String url) {
        HttpUrl surveyBaseUrl = HttpUrl.parse(LanrolorSettings.getServerUrl(ctx));
        if (!url.startsWith("/")) url = "/" + url;
        // The server's port is kept unless it is the scheme's default.
        String port = surveyBaseUrl.port() == HttpUrl.defaultPort(surveyBaseUrl.scheme()) ? "" : ":" + surveyBaseUrl.port();
        return surveyBaseUrl.scheme() + "://" + surveyBaseUrl.host() + port + url;
    }

    /**
     * A folder that cannot be created is only logged, and the directory is still returned.
     */
    public File getBaseDir(Context ctx) {
        File baseDir = new File(LanrolorApi.getUserDir(ctx), "medias");
        if (!baseDir.isDirectory() && !baseDir.mkdirs()) FLog.i(TAG, "Could not create folders.");
        return baseDir;
    }

    public File getPath(Context ctx) {
        return new File(getBaseDir(ctx), uuid + ".bin");
    }
}
