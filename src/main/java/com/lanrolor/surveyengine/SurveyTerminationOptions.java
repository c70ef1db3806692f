/*
 * Value object built by four static factories. none() leaves every field at its default of false
 * or null, and each other factory sets exactly one field, so callers test each field on its own.
 */
package com.lanrolor.surveyengine;

/**
 * How an interview ends besides its disposition; each factory sets only its own field.
 */
public class SurveyTerminationOptions {
    public boolean forcedQuit;
    public boolean discard;
    public String redirectUrl;

    public static SurveyTerminationOptions none() {
        return new SurveyTerminationOptions();
    }

    public static SurveyTerminationOptions redirect(String url) {
        SurveyTerminationOptions options = new SurveyTerminationOptions();
        // A null url gives the same fields as none().
        options.redirectUrl = url;
        return options;
    }

    public static SurveyTerminationOptions forcedQuit() {
        SurveyTerminationOptions options = new SurveyTerminationOptions();
        options.forcedQuit = true;
        return options;
    }

    public static SurveyTerminationOptions discard() {
        SurveyTerminationOptions options = new SurveyTerminationOptions();
        options.discard = true;
        return options;
    }
}
