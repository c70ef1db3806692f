/*
 * Callback that SurveyEngine.pageDidLoad forwards to when a listener is assigned.
 */
package com.lanrolor.surveyengine;

public interface SurveyEngineListener {
    void pageDidLoad();
}
