/*
 * Records media URLs found in survey text as Realm rows tied to a survey, tracks which of them
 * have been downloaded, and deletes a media file together with its record. findAndCreateMedias
 * scans the text with the pattern, normalises each hit, and creates a row only for URLs not yet
 * stored.
 */
package com.lanrolor.models.facades;

import android.content.Context;

import com.lanrolor.models.facades.operations.UpdateOperation;
import com.lanrolor.models.realm.RealmMedia;
import com.lanrolor.models.realm.RealmSurvey;
import com.lanrolor.models.viewmodels.MediaVM;
import com.lanrolor.utils.FileUtils;

import io.realm.Case;
import io.realm.Realm;

import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaFacade extends RealmFacade<RealmMedia> {

    private static final Pattern regex = Pattern.compile("(https?:/)?(/[-a-z0-9+&@#%?=~_|!:.; ]+){2,}\\.[-a-z0-9]+([#?][-a-z0-9+&@#%?=~_|!:,.; ]+)?", Pattern.CASE_INSENSITIVE);
    private Context context;

    /**
     * The caller is responsible for closing the facade when finished.
     *
     * @param context Context used to open the database from
     */
    public MediaFacade(Context context) {
        super(context, RealmMedia.class);
        this.context = context;
    }

    /**
     * New rows get a random UUID and downloaded set to false; if no survey has surveyId, the
     * survey link is left null.
     */
    public RealmMedia createWithUrl(final String url, final long surveyId) {

        return create(new UpdateOperation<RealmMedia>() {
            @Override
            public void update(RealmMedia entity, Realm realm) {
                RealmSurvey survey = realm.where(RealmSurvey.class)
                        .equalTo("id", surveyId)
                        .findFirst();
                entity.setUrl(url);
                entity.setUuid(UUID.randomUUID().toString());
                entity.setDownloaded(false);
                entity.setSurvey(survey);
            }
        });
    }

    public void findAndCreateMedias(String text, long surveyId) {
        Matcher matcher = regex.matcher(text);
        // Uses a second facade that is closed in the finally block, so matches are written through
        // it rather than through this instance.
        MediaFacade facade = new MediaFacade(context);
        try {
            while (matcher.find()) {
                String content = matcher.group();
                // Relative paths become absolute and spaces become %20 before the lookup, so
                // "/files/my pic.jpg" is stored and compared in its encoded absolute form.
                if (content.startsWith("/")) {
                    content = MediaVM.toAbsoluteUrl(context, content);
                }
                content = content.replace(" ", "%20");
                RealmMedia row = facade.findWithUrl(content);
                if (row == null) {
                    facade.createWithUrl(content, surveyId);
                }
            }
        } finally {
            facade.close();
        }
    }

    /**
     * The match ignores case, so URLs that differ only in letter case count as the same media.
     */
    public RealmMedia findWithUrl(String url) {
        return realm.where(RealmMedia.class)
                .equalTo("url", url, Case.INSENSITIVE)
                .findFirst();
    }

    public List<RealmMedia> findAllToDownload() {
        return realm.where(RealmMedia.class)
                .equalTo("downloaded", false)
                .findAll();
    }

    public List<RealmMedia> findAllToDownload(long surveyId) {
        return realm.where(RealmMedia.class)
                .equalTo("downloaded", false)
                .equalTo("survey.id", surveyId)
                .findAll();
    }

    public List<RealmMedia> findAllDownloaded() {
        return realm.where(RealmMedia.class)
                .equalTo("downloaded", true)
                .findAll();
    }

    public List<RealmMedia> findAllDownloaded(long surveyId) {
        return realm.where(RealmMedia.class)
                .equalTo("downloaded", true)
                .equalTo("survey.id", surveyId)
                .findAll();
    }
    public List<RealmMedia> findAllWithSurveyId(long surveyId) {
        return realm.where(RealmMedia.class)
                .equalTo("survey.id", surveyId)
                .findAll();
    }

    /**
     * Removes the file at the MediaVM path before the record; an unknown id does nothing.
     */
    public void deleteWithData(long id) {
        RealmMedia row = find(id);
        if (row == null) {
            return;
        }
        FileUtils.safeDelete(new MediaVM(row).getPath(context));
        delete(id);
    }
}
