/*
 * Runs the survey page's requests against the engine's local server in an interview of survey 1.
 * setUp must sync before startInterview, because the interview reads the downloaded survey, engine
 * and theme files. TestSupport.page sends each request. The tests check the static page,
 * survey.json, theme and error routes, and a save. Every tearDown sends quit with discard, and
 * asserts its 200, so a server that closed early fails the test.
 */
package com.lanrolor.surveyengine.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanrolor.LanrolorApi;
import com.lanrolor.TestSupport;
import com.lanrolor.models.enums.DispositionCode;
import com.lanrolor.models.facades.RespondentFacade;
import com.lanrolor.models.realm.RealmRespondent;
import com.lanrolor.surveyengine.SurveyEngine;
import com.lanrolor.surveyengine.views.SurveyFragment;
import com.lanrolor.utils.FileUtils;
import com.lanrolor.voxcomobile.activities.survey.InterviewActivity;

import java.io.File;

import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.SurveyServer;

/**
 * The engine's local server as the survey page uses it, in an interview of survey 1 opened after a
 * full sync; each test ends the interview by discarding it, which closes the server.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpServerTest {

    private SurveyServer server;
    private Context context;
    private ActivityController<InterviewActivity> interview;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        context = RuntimeEnvironment.getApplication();
        TestSupport.loginAndSync(context, server);
        // No meaning is given here to the 0 and false arguments.
        interview = TestSupport.startInterview(context, 1, 0, false);
    }

    @After
    public void tearDown() throws Exception {
        assertEquals(200, TestSupport.page("GET", "/quit?disposition=2&discard=true", null).code());
        server.stop();
    }

    @Test
    public void servesTheUnzippedPageAndTheSurveyBuiltFromTheQuestionnaire() throws Exception {
        Response page = TestSupport.page("GET", "/surveyengine/", null);
        assertEquals(200, page.code());
        assertEquals("text/html", page.header("Content-Type"));
        // The body is compared in full with index.html in the engine directory, so the file is
        // served unchanged.
        assertEquals(FileUtils.readToEnd(new File(LanrolorApi.getSurveyEngineDir(context), "index.html")), page.body().string());

        Response survey = TestSupport.page("GET", "/survey.json", null);
        assertEquals(200, survey.code());
        JsonObject json = JsonParser.parseString(survey.body().string()).getAsJsonObject();
        assertEquals("CustomerFeedback", json.getAsJsonObject("questionnaire").get("name").getAsString());
        // The first block is Intro. Its second question, at index 1, is Q2.
        JsonObject intro = json.getAsJsonArray("blocks").get(0).getAsJsonObject();
        assertEquals("Intro", intro.get("name").getAsString());
        assertEquals("Q2", intro.getAsJsonArray("questions").get(1).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void themeFilesAreServedWhenSyncedAndOtherRoutesFail() throws Exception {
        Response css = TestSupport.page("GET", "/custom.css", null);
        assertEquals(200, css.code());
        // The theme file is served with its text/css content type.
        assertEquals("text/css", css.header("Content-Type"));
        // The Intro block has no theme of its own, and the page has no other route.
        assertEquals(404, TestSupport.page("GET", "/block_Intro.css", null).code());
        Response unknown = TestSupport.page("GET", "/unknown", null);
        // A missing theme file gives 404, but a route the server does not know gives 500 with a
        // message that names the route.
        assertEquals(500, unknown.code());
        assertEquals("route \"/unknown\" does not exist.", unknown.body().string());
    }

    @Test
    public void saveStoresTheAnswersOnTheRespondent() throws Exception {
        assertEquals(200, TestSupport.page("POST", "/save", TestSupport.SAVE_BODY).code());

        // The engine is taken from the fragment with the tag "SurveyFragment", so the check below
        // reads the respondent this interview saves to.
        SurveyEngine engine = ((SurveyFragment) interview.get().getSupportFragmentManager().findFragmentByTag("SurveyFragment")).engine;
        try (RespondentFacade respondents = new RespondentFacade(context)) {
            RealmRespondent respondent = respondents.find(engine.respondent.id);
            // SAVE_BODY's content leaves the respondent Dropped, with Q1 as the first answered
            // question and Q2 as the last.
            assertEquals(DispositionCode.Dropped, respondent.getDispositionCode());
            assertEquals("Q1", respondent.getFirstAnsweredQuestion());
            assertEquals("Q2", respondent.getLastAnsweredQuestion());
            // The Intro block is stored in the block matrix map with the value 0.
            assertEquals(Integer.valueOf(0), respondent.getBlockMatrixMap().get("Intro"));
            // The answers are written to a JSON file in answers/ under the user directory, named
            // by the respondent's uuid.
            String answers = FileUtils.readToEnd(new File(LanrolorApi.getUserDir(context), "answers/" + respondent.getUuid() + ".json"));
            assertTrue(answers, answers.contains("\"value\":\"Ann\""));
        }
    }
}
