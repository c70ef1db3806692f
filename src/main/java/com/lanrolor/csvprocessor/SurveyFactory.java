/*
 * Locates a survey's files under the user directory and builds the Survey model from survey.csv,
 * caching one Survey per id. create parses the CSV through a SurveyProcessor wrapped in a
 * concurrent row processor. It then attaches the id, the Localization from LocalizationFactory and
 * the themes from ThemeFactory before caching. Every path helper resolves inside getSurveyDir,
 * which creates the directory on demand, and invalidateCache drops the cached Survey together with
 * the generated survey.json.
 */
package com.lanrolor.csvprocessor;

import android.content.Context;

import com.univocity.parsers.common.processor.ConcurrentRowProcessor;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;
import com.lanrolor.LanrolorApi;
import com.lanrolor.logging.FLog;
import com.lanrolor.models.csv.Survey;
import com.lanrolor.surveyengine.SurveyLoader;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SurveyFactory {

    private final static String TAG = SurveyFactory.class.getSimpleName();
    /**
     * Created lazily on the first create call; entries are removed only by invalidateCache, which
     * the other factories also reach.
     */
    private static Map<Long, Survey> surveyMap;

    private static CsvParser getParser(CsvParserSettings settings) {
        return new CsvParser(settings);
    }

    private static SurveyProcessor getProcessor() {
        return new SurveyProcessor();
    }

    private static CsvParserSettings getSettings(SurveyProcessor processor) {
        CsvParserSettings settings = new CsvParserSettings();
        // The first CSV row is taken as the header and is not passed to the processor as data.
        settings.setHeaderExtractionEnabled(true);
        settings.setMaxCharsPerColumn(32768);

        settings.getFormat().setLineSeparator("\n");
        // The ConcurrentRowProcessor hands rows to the SurveyProcessor on a separate thread while
        // parsing continues.
        settings.setProcessor(new ConcurrentRowProcessor(processor));

        return settings;
    }

    public static Survey create(Context context,
                                long surveyId) {
        if (surveyMap == null) {
            surveyMap = new ConcurrentHashMap<>();
        } else {
            // A cache hit skips parsing and also skips re-reading the translation and theme files,
            // even if they changed on disk.
            if (surveyMap.containsKey(surveyId)) {
                FLog.i(TAG, "Loaded survey from cache");
                return surveyMap.get(surveyId);
            }
        }

        SurveyProcessor processor = getProcessor();
        CsvParser parser = getParser(getSettings(processor));

        long start = System.nanoTime();
        // The processor creates its root Survey during parsing, so processor.survey is only
        // available after this call.
        parser.parse(getSurveyFile(context, surveyId));
        long finish = System.nanoTime();

        // Nanoseconds are converted to whole milliseconds by integer division, so 2,499,999 ns is
        // logged as 2 ms.
        FLog.i(TAG, String.format("Parsing took %d ms", (finish - start) / (1000 * 1000)));

        processor.survey.id = surveyId;
        processor.survey.localization = LocalizationFactory.create(context, surveyId);
        processor.survey.themes = ThemeFactory.create(context, surveyId);
        surveyMap.put(surveyId, processor.survey);

        return processor.survey;
    }

    public static File getSurveyDir(Context context,
                                    long surveyId) {
        File dataDir = new File(LanrolorApi.getUserDir(context), Long.toString(surveyId));
        if (!dataDir.isDirectory()) {
            // A failed mkdirs is only logged; the File is returned either way.
            if (!dataDir.mkdirs()) {
                FLog.i(TAG, "Could not create folders.");
            }
        }
        return dataDir;
    }

    public static boolean invalidateCache(Context context,
                                          long surveyId) {
        if (surveyMap != null) {
            if (surveyMap.containsKey(surveyId)) {
                surveyMap.remove(surveyId);
            }
        }

        // also destroy our cached json file.
        File surveyJson = new File(getSurveyDir(context, surveyId), "survey.json");
        // Returns true when survey.json was absent; otherwise returns whether deleting it
        // succeeded.
        return surveyJson.exists() ? surveyJson.delete() : true;
    }

    public static File getSurveyJsonFile(Context context,
                                         long surveyId) {
        File surveyJson = new File(getSurveyDir(context, surveyId), "survey.json");
        // A missing survey.json is regenerated into this path by SurveyLoader; null means loading
        // failed.
        if (!surveyJson.exists()) {
            if (!SurveyLoader.load(context, surveyId, surveyJson)) {
                return null;
            }
        }

        return surveyJson;
    }

    public static List<File> getSurveyFiles(Context context,
                                            long surveyId) {
        List<File> files = new ArrayList<>();
        files.add(getSurveyFile(context, surveyId));
        files.add(getThemeCsvFile(context, surveyId));
        files.add(getHeadFile(context, surveyId));
        // The fixed names are added whether or not the files exist. From the directory listing
        // only theme CSS files are added: the pattern accepts theme.css and theme_dark.css but not
        // theme_.css or theme.min.css.
        files.addAll(Arrays.asList(getSurveyDir(context, surveyId).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().matches("^theme(?:_.+)?\\.css$");
            }
        })));
        files.add(getThemeJsFile(context, surveyId));
        files.add(getTranslationFile(context, surveyId));
        return files;
    }

    public static File getSurveyFile(Context context,
                                     long surveyId) {
        return new File(getSurveyDir(context, surveyId), "survey.csv");
    }

    public static File getThemeCsvFile(Context context,
                                       long surveyId) {
        return new File(getSurveyDir(context, surveyId), "theme.csv");
    }

    public static File getHeadFile(Context context,
                                   long surveyId) {
        return new File(getSurveyDir(context, surveyId), "head.html");
    }

    public static File getThemeCssFile(Context context,
                                       long surveyId,
                                       String themeLabel) {
        // if no theme is supplied then use the default theme
        if (themeLabel == null) {
            return new File(getSurveyDir(context, surveyId), "theme.css");
        }
        // Labelled themes follow the theme_<label>.css form that getSurveyFiles matches, so the
        // label dark gives theme_dark.css.
        return new File(getSurveyDir(context, surveyId), "theme_" + themeLabel + ".css");
    }

    public static File getThemeJsFile(Context context,
                                      long surveyId) {
        return new File(getSurveyDir(context, surveyId), "theme.js");
    }

    public static File getTranslationFile(Context context,
                                          long surveyId) {
        return new File(getSurveyDir(context, surveyId), "translation.csv");
    }
}
