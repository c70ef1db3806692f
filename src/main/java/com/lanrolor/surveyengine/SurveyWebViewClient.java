package com.lanrolor.surveyengine;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Tells the engine when the survey page has finished loading.
 */
public class SurveyWebViewClient extends WebViewClient {

    private final SurveyEngine engine;

    public SurveyWebViewClient(SurveyEngine engine) {
        this.engine = engine;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Runs after every finished page load, so a reload signals the engine again.
        engine.onRendererLoaded();
    }
}
