package com.lanrolor.surveyengine;

import android.content.Context;

import com.lanrolor.csvprocessor.SurveyFactory;
import com.lanrolor.json.GsonFactory;
import com.lanrolor.logging.FLog;
import com.lanrolor.models.csv.Survey;
import com.lanrolor.utils.FileUtils;

import java.io.File;

/**
 * Writes the survey parsed from the survey folder's CSV files as the JSON the page reads.
 */
public class SurveyLoader {

    private static final String TAG = SurveyLoader.class.getSimpleName();

    /**
     * Returns false when the survey cannot be parsed or written, for example when survey.csv is
     * missing; nothing is left at out then.
     */
    public static boolean load(Context context, long surveyId, File out) {
        try {
            Survey survey = SurveyFactory.create(context, surveyId);
            FileUtils.save(GsonFactory.createIdentity().toJson(survey), out);
            return true;
        } catch (Exception e) {
            FLog.e(TAG, e);
            // A half-written file would otherwise be read as the survey.
            FileUtils.safeDelete(out);
            return false;
        }
    }
}
