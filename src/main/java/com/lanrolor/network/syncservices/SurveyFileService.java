/*
 * Downloads each survey's questionnaire, theme, translation and head files to local files and
 * updates the local survey record from them. getSurveyFiles downloads the questionnaire first.
 * Only after it succeeds does it start the theme JavaScript, theme settings, translation and head
 * downloads together, and it marks the survey downloaded when all four succeed. Questionnaire
 * handling parses the file, registers lookup-table names, and copies case-creation,
 * save-and-continue, closed-strata, column and default-language settings into the stored survey.
 * The JavaScript, theme settings, CSS, translation and head downloads are each scanned by
 * parseAndFindMedias. The SurveyFactory, ThemeFactory and LocalizationFactory caches are
 * invalidated after their files change.
 */
package com.lanrolor.network.syncservices;

import android.content.Context;

import com.lanrolor.csvprocessor.LocalizationFactory;
import com.lanrolor.csvprocessor.SurveyFactory;
import com.lanrolor.csvprocessor.ThemeFactory;
import com.lanrolor.models.csv.Block;
import com.lanrolor.models.csv.Question;
import com.lanrolor.models.csv.Survey;
import com.lanrolor.models.enums.AllowSaveAndContinue;
import com.lanrolor.models.enums.ClosedStrataRule;
import com.lanrolor.models.enums.QuestionType;
import com.lanrolor.models.enums.SyncEventType;
import com.lanrolor.models.facades.LookupTableFacade;
import com.lanrolor.models.facades.MediaFacade;
import com.lanrolor.models.facades.SurveyFacade;
import com.lanrolor.models.facades.SyncEventLogger;
import com.lanrolor.models.facades.operations.UpdateOperation;
import com.lanrolor.models.realm.RealmColumn;
import com.lanrolor.models.realm.RealmSurvey;
import com.lanrolor.network.RestClient;
import com.lanrolor.network.SyncParams;
import com.lanrolor.utils.DeferredFactory;
import com.lanrolor.utils.FileUtils;
import com.lanrolor.utils.Promises;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class SurveyFileService implements SyncService {
    public final String TAG = SurveyFileService.class.getSimpleName();

    /**
     * The ids are copied into a plain list before the facade is closed; the per-survey downloads
     * then all start at once.
     */
    public Promise getAllSurveyFiles(final Context context) {
        SurveyFacade surveyFacade = new SurveyFacade(context);
        List<Long> surveyIds = new ArrayList<>();
        try {
            List<RealmSurvey> realmSurveys = surveyFacade.findAllToDownload();
            for (RealmSurvey survey : realmSurveys) {
                surveyIds.add(survey.getId());
            }

        }
        finally {
            surveyFacade.close();
        }

        List<Promise> promiseList = new ArrayList<>();
        for (Long surveyId : surveyIds) {
            promiseList.add(getSurveyFiles(context, surveyId));
        }
        return Promises.and(promiseList);
    }

    public Promise getSurveyFiles(final Context context, final long surveyId) {

        final Deferred future = DeferredFactory.createBackground();

        // The four later downloads depend on the questionnaire file on disk, for example
        // getThemeCssFiles parses it to find custom theme blocks, so they start only after it
        // resolves.
        Promise<File, Exception, Object> questionnairePromise = getQuestionnaireFile(context, surveyId)
                .always(new AlwaysCallback<File, Exception>() {
                    @Override
                    public void onAlways(Promise.State state, File resolve, Exception reject) {
                        if (state == Promise.State.RESOLVED) {
                            // These four downloads run in parallel.
                            List<Promise> promiseList = Arrays.asList(
                                    getThemeJsFile(context, surveyId),
                                    getThemeSettingsFile(context, surveyId),
                                    getTranslationFile(context, surveyId),
                                    getHeadFile(context, surveyId));
                            Promises.and(promiseList)
                                    .done(new DoneCallback() {
                                        @Override
                                        public void onDone(Object result) {
                                            // The downloaded flag is set only when all four
                                            // succeed, so a failure in any of them leaves the
                                            // survey not marked downloaded.
                                            setSurveyDownloaded(context, surveyId);
                                            future.resolve(result);
                                        }
                                    })
                                    .fail(new FailCallback() {
                                        @Override
                                        public void onFail(Object result) {
                                            future.reject(result);
                                        }
                                    });

                        } else {
                            future.reject(reject);
                        }
                    }
                });
        // Only the questionnaire stage is logged. The returned promise settles when the four
        // follow-up downloads finish too, and fails with them.
        SyncEventLogger.promise(context,SyncEventType.Questionnaire,questionnairePromise,surveyId);
        // The deferred itself is returned, and it settles only after the questionnaire and the
        // four downloads.
        return future;
    }

    public void setSurveyDownloaded(final Context context, final long surveyId) {
        SurveyFacade surveyFacade = new SurveyFacade(context);
        try {
            surveyFacade.update(surveyId, new UpdateOperation<RealmSurvey>() {
                @Override
                public void update(RealmSurvey entity, Realm realm) {
                    entity.setDownloaded(true);
                }
            });
        } finally {
            surveyFacade.close();
        }
    }

    /**
     * Downloads the questionnaire into the survey file, parses it, and copies its settings into
     * the survey row. It resolves with the file, or rejects on a download, parse or update error.
     */
    public Promise<File, Exception, Object> getQuestionnaireFile(final Context context, final long surveyId) {
        final Deferred future = DeferredFactory.createBackground();

        RestClient restClient = RestClient.getDefault(context);
        restClient.builder().action("offline/survey/export/questionnaire")
                .addPathSegment(surveyId)
                .addParameter("deployed", true)
                .download(SurveyFactory.getSurveyFile(context, surveyId))
                .then(new DoneCallback<File>() {
                    @Override
                    public void onDone(File result) {
                        final SurveyFacade surveyFacade = new SurveyFacade(context);
                        try {
                            // The cache is cleared before create, so the parse uses the new file
                            // and not a previously parsed survey.
                            SurveyFactory.invalidateCache(context, surveyId);
                            Survey mainSurvey = SurveyFactory.create(context, surveyId);

                            // The exception thrown here is caught below and rejects the promise.
                            if (mainSurvey == null) {
                                throw new Exception("Failed parsing the questionnaire.");
                            }

                            final Map<String, String> settings = mainSurvey.questionnaire.settings;
                            final Map<String, String> columns = mainSurvey.questionnaire.columns;
                            final String defaultLanguage = mainSurvey.questionnaire.getDefaultLanguage();
                            final boolean canCreateCases = mainSurvey.questionnaire.canCreateCases();
                            final AllowSaveAndContinue allowSaveAndContinue = mainSurvey.questionnaire.allowSaveAndContinue();
                            final ClosedStrataRule closedStrataRule = mainSurvey.questionnaire.getClosedStrataRule();

                            // Lookup tables are registered before the survey row is updated; if
                            // this throws, the survey row is not updated and the promise rejects.
                            findLookupTables(context, mainSurvey);

                            // The row updated is the one whose id is the parsed survey's id,
                            // mainSurvey.id, not the surveyId argument.
                            surveyFacade.update(mainSurvey.id, new UpdateOperation<RealmSurvey>() {
                                @Override
                                public void update(RealmSurvey entity, Realm realm) {
                                    entity.setCanCreateCases(canCreateCases);
                                    entity.setAllowSaveAndContinue(allowSaveAndContinue);
                                    entity.setClosedStrataRule(closedStrataRule);

                                    // Columns are replaced as a whole: old column objects are
                                    // deleted from the database first, and a null column map
                                    // leaves the survey with none.
                                    entity.getColumns().deleteAllFromRealm();
                                    if (columns != null){
                                        for (Map.Entry<String, String> column : columns.entrySet()){
                                            RealmColumn realmColumn = realm.createObject(RealmColumn.class);
                                            realmColumn.setKey(column.getKey());
                                            realmColumn.setValue(column.getValue());
                                            entity.getColumns().add(realmColumn);
                                        }
                                    }
                                    entity.setDefaultLanguage(defaultLanguage);
                                }
                            });

                            future.resolve(result);
                        } catch (Exception e) {
                            e.printStackTrace();
                            future.reject(e);
                        } finally {
                            surveyFacade.close();
                        }
                    }
                }).fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception result) {
                        future.reject(result);
                    }
                });

        return future;
    }

    /**
     * Only questions of type LookupTable with a non-empty Name setting count. findOrCreate is
     * called once per such question, so a name shared by two questions is passed twice.
     */
    public void findLookupTables(Context context, Survey survey) {
        LookupTableFacade lookupTableFacade = new LookupTableFacade(context);
        try {
            for (Block blk : survey.blocks) {
                for (Question q : blk.questions) {
                    if (q.type != QuestionType.LookupTable)
                        continue;

                    String name = q.getSettingValue("Name");

                    if (name == null || name.length() == 0)
                        continue;

                    lookupTableFacade.findOrCreate(name);
                }
            }
        } finally {
            lookupTableFacade.close();
        }
    }

    /**
     * Each downloaded file is read whole as text and handed with the survey id to
     * findAndCreateMedias. A new media facade is opened and closed for each call.
     */
    public DoneCallback<File> parseAndFindMedias(final Context context, final long surveyId) {
        return new DoneCallback<File>() {
            @Override
            public void onDone(File result) {
                String content = FileUtils.readToEnd(result);
                MediaFacade mediaFacade = new MediaFacade(context);
                try {
                    mediaFacade.findAndCreateMedias(content, surveyId);
                } finally {
                    mediaFacade.close();
                }
            }
        };
    }

    /**
     * Downloads the theme CSV, scans it for media, and clears the theme cache. It then waits for
     * the CSS downloads and resolves or rejects with their combined result.
     */
    public Promise getThemeSettingsFile(final Context context, final long surveyId) {
        final Deferred future = DeferredFactory.createBackground();

        RestClient restClient = RestClient.getDefault(context);
        restClient
                .builder()
                .action("offline/survey/export/theme")
                .addPathSegment(surveyId)
                .addParameter("deployed", true)
                .download(SurveyFactory.getThemeCsvFile(context, surveyId))
                .then(parseAndFindMedias(context, surveyId))
                .then(new DoneCallback<File>() {
                    @Override
                    public void onDone(File result) {
                        ThemeFactory.invalidateCache(context, surveyId);
                        // The CSS requests depend on the custom theme block names parsed from the
                        // questionnaire already on disk.
                        getThemeCssFiles(context, surveyId)
                                .then(new DoneCallback() {
                                    @Override
                                    public void onDone(Object resolve) {
                                        future.resolve(resolve);
                                    }
                                })
                                .fail(new FailCallback() {
                                    @Override
                                    public void onFail(Object reject) {
                                        future.reject(reject);
                                    }
                                });
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception result) {
                        future.reject(result);
                    }
                });

        return future;
    }

    public Promise getThemeCssFiles(final Context context, final long surveyId) {
        List<Promise> promiseList = new ArrayList<>();

        Survey survey = SurveyFactory.create(context, surveyId);

        // A null block name asks for the default theme CSS; one more request follows for each
        // custom theme block name.
        promiseList.add(getThemeCssFile(context, surveyId, null));

        List<String> customThemeBlockNames = survey.getCustomThemeBlockNames();

        for (String blockName : customThemeBlockNames) {
            promiseList.add(getThemeCssFile(context, surveyId, blockName));
        }

        return Promises.and(promiseList).then(new DoneCallback() {
            @Override
            public void onDone(Object result) {
                // The theme cache is cleared again once every CSS file has arrived, so the CSS
                // files are not read from a cache built before they arrived.
                ThemeFactory.invalidateCache(context, surveyId);
            }
        });
    }

    public Promise<File, Exception, Object> getThemeCssFile(final Context context, final long surveyId, String blockname) {
        RestClient.Builder builder = RestClient.getDefault(context).builder()
                .action("offline/survey/render/theme/css")
                .addPathSegment(surveyId)
                .addParameter("mobile", true);

        // With a null block name the blockname parameter is left out, and null is also passed when
        // choosing the local CSS file.
        if (blockname != null) {
            builder.addParameter("blockname", blockname);
        }

        return builder
                .download(SurveyFactory.getThemeCssFile(context, surveyId, blockname))
                .then(parseAndFindMedias(context, surveyId));
    }

    public Promise<File, Exception, Object> getThemeJsFile(final Context context, final long surveyId) {
        return RestClient.getDefault(context).builder()
                .action("offline/survey/render/theme/javascript")
                .addPathSegment(surveyId)
                .download(SurveyFactory.getThemeJsFile(context, surveyId))
                .then(parseAndFindMedias(context, surveyId));
    }

    public Promise<File, Exception, Object> getHeadFile(final Context context, final long surveyId) {
        return RestClient.getDefault(context).builder()
                .action("offline/survey/render/theme/head")
                .addPathSegment(surveyId)
                .download(SurveyFactory.getHeadFile(context, surveyId))
                .then(parseAndFindMedias(context, surveyId));
    }

    public Promise<File, Exception, Object> getTranslationFile(final Context context, final long surveyId) {
        return RestClient.getDefault(context).builder()
                .action("offline/survey/export/translation")
                .addPathSegment(surveyId)
                .addParameter("deployed", true)
                .download(SurveyFactory.getTranslationFile(context, surveyId))
                .then(new DoneCallback<File>() {
                    @Override
                    public void onDone(File result) {
                        LocalizationFactory.invalidateCache(context, surveyId);
                    }
                })
                .then(parseAndFindMedias(context, surveyId));
    }

    @Override
    public Promise getSyncPromise(Context context, SyncParams syncParams) {
        // A positive survey id downloads that survey's files whether or not it is due; otherwise
        // only surveys returned by findAllToDownload are fetched.
        if (syncParams.surveyId > 0) {
            return getSurveyFiles(context, syncParams.surveyId);
        } else {
            return getAllSurveyFiles(context);
        }
    }
}
