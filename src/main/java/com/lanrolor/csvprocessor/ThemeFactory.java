/*
 * Reads a survey's theme.csv into a map of Theme objects keyed by theme label, cached per survey
 * id. Each row is read as label, type, key and value. Only ThemeText settings whose key is not
 * HEAD, CustomCSS or CustomJavascript are kept. invalidateCache also clears the survey cache
 * through SurveyFactory.
 */
package com.lanrolor.csvprocessor;

import android.content.Context;

import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;
import com.lanrolor.models.csv.Theme;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ThemeFactory {

    private static Map<Long, Map<String, Theme>> themeMap;
    /**
     * Keys skipped when collecting settings; the lookup is case-sensitive.
     */
    private static HashSet<String> excluded = new HashSet<String>(
            Arrays.asList("HEAD", "CustomCSS", "CustomJavascript"));
    private static final String TAG = ThemeFactory.class.getSimpleName();

    public static void invalidateCache(Context context,
                                       long surveyId) {
        SurveyFactory.invalidateCache(context, surveyId);
        if (themeMap != null && themeMap.containsKey(surveyId)) {
            themeMap.remove(surveyId);
        }
    }

    public static Map<String, Theme> create(Context context,
                                            long surveyId) {
        if (themeMap == null) {
            themeMap = new HashMap<Long, Map<String, Theme>>();
        } else if (themeMap.containsKey(surveyId)) {
            return themeMap.get(surveyId);
        }

        Map<String, Theme> themes = new HashMap<>();
        CsvParserSettings settings = new CsvParserSettings();
        // The parser consumes the header row, so parseNext returns data rows only.
        settings.setHeaderExtractionEnabled(true);
        settings.setMaxCharsPerColumn(32768);

        settings.getFormat().setLineSeparator("\n");

        CsvParser parser = new CsvParser(settings);

        File themeFile = SurveyFactory.getThemeCsvFile(context, surveyId);
        if (!themeFile.exists()) {
            // A missing file gives an empty map, which is not cached.
            return themes;
        }

        parser.beginParsing(themeFile);
        String[] row = null;
        // Assumes every row has at least four cells; a shorter row throws
        // ArrayIndexOutOfBoundsException, after which the parser is still stopped.
        try {
            while ((row = parser.parseNext()) != null) {
                String label = row[0];
                String type = row[1];
                String key = row[2];
                String value = row[3];
                // A null type cell counts as ThemeText, and the type comparison ignores case, so
                // THEMETEXT also matches.
                if ((type == null || type.equalsIgnoreCase("ThemeText")) && !excluded.contains(key)) {
                    Theme theme = null;
                    if (themes.containsKey(label)) {
                        theme = themes.get(label);
                    } else {
                        theme = new Theme(label);
                        themes.put(label, theme);
                    }
                    // Rows with the same label fill one Theme, and a repeated key keeps the value
                    // from the later row.
                    theme.settings.put(key, value);
                }
            }
        } finally {
            parser.stopParsing();
        }

        // Empty results are not cached, so a file with no matching rows is parsed again on every
        // call.
        if (themes.size() > 0) {
            themeMap.put(surveyId, themes);
        }

        return themes;
    }
}
