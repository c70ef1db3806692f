/*
 * Reads a survey's translation.csv into a Localization object and keeps one per survey id in a
 * static cache. create parses all rows at once, uses the BOM-stripped first cell to decide where
 * each row is stored, then caches the result. invalidateCache drops this entry and, through
 * SurveyFactory, the cached survey and its survey.json. Rows are handled in file order, so the
 * Item row must come before the rows whose translation cells it names languages for.
 */
package com.lanrolor.csvprocessor;

import android.content.Context;
import android.text.TextUtils;

import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;
import com.lanrolor.logging.FLog;
import com.lanrolor.surveyengine.localisation.Localization;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LocalizationFactory {

    /**
     * Byte order mark character; removeBOM strips a leading one so the file's first cell can still
     * match case labels such as Item.
     */
    public static final String BOM = "\uFEFF";
    private final static String TAG = LocalizationFactory.class.getSimpleName();
    /**
     * Created lazily by create. A survey whose translation file is missing is never stored, so
     * each call for it checks the file again.
     */
    private static Map<Long, Localization> localizationMap;

    public static void invalidateCache(Context context,
                                       long surveyId) {
        // Clears the survey cache first, because a cached Survey holds a reference to the
        // Localization dropped here.
        SurveyFactory.invalidateCache(context, surveyId);
        if (localizationMap != null && localizationMap.containsKey(surveyId)) {
            localizationMap.remove(surveyId);
        }
    }

    public static Localization create(Context context,
                                      long surveyId) {

        if (localizationMap == null) {
            localizationMap = new HashMap<Long, Localization>();
        } else if (localizationMap.containsKey(surveyId)) {
            return localizationMap.get(surveyId);
        }

        Localization localization = new Localization();
        File localizationFile = SurveyFactory.getTranslationFile(context, surveyId);
        if (!localizationFile.exists()) {
            return localization;
        }

        CsvParserSettings settings = new CsvParserSettings();
        settings.setMaxCharsPerColumn(65536);

        settings.getFormat().setLineSeparator("\n");

        CsvParser parser = new CsvParser(settings);

        List<String[]> parsedRows = parser.parseAll(localizationFile);

        Iterator<String[]> iterator = parsedRows.iterator();
        String[] row;
        while (iterator.hasNext()) {
            row = iterator.next();

            // Cells 0 to 2 identify the entry and translations start at index 3, so shorter rows
            // are only logged.
            if (row.length < 3) {
                FLog.d(TAG, Arrays.deepToString(row));
                continue;
            }

            String questionName = row[0];
            String key;
            Map<String, String> localized;

            switch (removeBOM(questionName)) {
                case "Item":

                    // Header cells from index 3 on become the language list; in later rows, cell i
                    // is stored under langs.get(i - 3).
                    localization
                            .langs
                            .addAll(Arrays.asList(row)
                                    .subList(3, row.length));

                    break;
                case "MESSAGES_&_ERRORS":
                case "LOOK_&_FEEL":

                    localized = new HashMap<>();
                    for (int i = 3; i < row.length; i++) {
                        localized.put(localization.langs.get(i - 3), row[i]);
                    }
                    key = "";
                    // Block-scoped messages get the block name as a prefix: row[2] Block_intro
                    // with row[1] Next gives the key intro_Next, while any other row[2] leaves the
                    // key as Next.
                    if (row[2] != null && row[2].startsWith("Block_")) {
                        key = row[2].substring("Block_".length()) + "_";
                    }
                    localization.messagesAndErrors.put(key + row[1], localized);

                    break;
                default:
                    localized = new HashMap<>();
                    for (int i = 3; i < row.length; i++) {
                        localized.put(localization.langs.get(i - 3), row[i]);
                    }
                    localization.questions.get(questionName).name = questionName;

                    // An empty third cell marks a question text keyed by row[1]; otherwise row[1]
                    // selects a choice and row[2] is the key within it.
                    if (TextUtils.isEmpty(row[2])) {
                        localization.questions.get(questionName).texts.put(row[1], localized);
                    } else {
                        localization.questions
                                .get(questionName).choices.get(row[1]).put(row[2], localized);
                    }
            }
        }

        // Called once all rows have been consumed, before the Localization is cached.
        parser.stopParsing();
        localizationMap.put(surveyId, localization);

        return localization;
    }

    private static String removeBOM(String value) {
        // Only one leading mark is removed. The default branch still uses the unstripped first
        // cell as the question name.
        return value.startsWith(BOM) ? value.substring(1) : value;
    }
}
