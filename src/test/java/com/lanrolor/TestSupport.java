package com.lanrolor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrolor.network.SyncManager.SyncType;
import com.lanrolor.voxcomobile.activities.survey.InterviewActivity;
import com.lanrolor.voxcomobile.lifecycle.Instance;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.jdeferred.Promise;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import server.SurveyServer;

/**
 * What the tests share: the survey server stand-in on a free port, the app's start and login as
 * LoginActivity does them, and waiting for the app's background work while the main looper runs.
 */
public final class TestSupport {

    /** The survey page's /save of survey 1's two answers, Q1 "Ann" and Q2 "1", on the Intro block. */
    public static final String SAVE_BODY = "{\"respondent\":{\"language\":\"en\",\"firstAnsweredQuestion\":\"Q1\",\"lastAnsweredQuestion\":\"Q2\"},"
            + "\"matrixByBlockName\":{\"Intro\":0},"
            + "\"answers\":[{\"variableName\":\"Q1\",\"questionType\":3,\"matrices\":[{\"index\":0,\"mentions\":[{\"index\":0,\"value\":\"Ann\"}]}]},"
            + "{\"variableName\":\"Q2\",\"questionType\":1,\"matrices\":[{\"index\":0,\"mentions\":[{\"index\":0,\"value\":\"1\"}]}]}],"
            + "\"quotas\":[],\"hasCompletionQuestion\":false,\"completionQuestionReached\":false}";

    private TestSupport() {
    }

    public static SurveyServer startServer() throws Exception {
        SurveyServer server = new SurveyServer(new File("stubs/server/data"));
        // Port 0 lets the system pick a free port; url reads the one chosen.
        server.start(0);
        return server;
    }

    public static String url(SurveyServer server) {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    /** The device's battery state (a sticky broadcast) and network name, which the app's start reads. */
    public static void device(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Written straight into the field behind getSubtypeName on the default active network.
        ReflectionHelpers.setField(network, "mSubtypeName", "");
        // Level 80 of scale 100, so the battery reads 80 %. A sticky broadcast stays available to
        // receivers registered later.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** The device state, then the app's start. */
    public static void start(Context context) {
        device(context);
        LanrolorApi.init(context, "1.0");
        Instance.initialize();
    }

    /** The app's start, then LanrolorApi.login against the server; the promise's result. */
    public static Boolean login(Context context, SurveyServer server, String username, String password) {
        start(context);
        LanrolorSettings.setServerUrl(context, url(server));
        AtomicReference<Object> result = new AtomicReference<>();
        // A rejection with null is stored as "rejected", so the wait below still ends. Any result
        // that is not a Boolean makes this return null.
        LanrolorApi.login(context, username, password).done(result::set).fail(e -> result.set(e == null ? "rejected" : e));
        await(() -> result.get() != null);
        return result.get() instanceof Boolean ? (Boolean) result.get() : null;
    }

    public static void loginAndSync(Context context, SurveyServer server) {
        if (!Boolean.TRUE.equals(login(context, server, "demo", "demo"))) {
            throw new AssertionError("login failed");
        }
        sync(context, SyncType.FULL);
    }

    public static void sync(Context context, SyncType type) {
        LanrolorApi.startSync(context, type);
        // Waits on the flag, not on a promise. If isSynchronizing is still false when startSync
        // returns, the wait ends at once.
        await(() -> !LanrolorApi.isSynchronizing());
    }

    /** Waits for the promise while the main looper runs; the value it resolved or rejected with. */
    @SuppressWarnings("unchecked")
    public static Object settle(Promise promise) {
        AtomicReference<Object> result = new AtomicReference<>();
        // A separate flag, since a promise may settle with null, which the result alone could not
        // tell from "not yet".
        AtomicBoolean settled = new AtomicBoolean();
        promise.always((state, resolved, rejected) -> {
            result.set(state == Promise.State.RESOLVED ? resolved : rejected);
            settled.set(true);
        });
        await(settled::get);
        return result.get();
    }

    /** The texts of the shown TextViews under the view, in tree order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            // Empty texts are listed too, unlike in StartApp's print; hints are not.
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The child of the group (a list row, say) that shows the text. */
    public static View childWithText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            // Matches whole texts, not substrings, anywhere under the child. The first matching
            // child wins.
            if (texts(group.getChildAt(i)).contains(text)) {
                return group.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text + " in " + texts(group));
    }

    /**
     * Starts InterviewActivity with the extras RespondentsFragment and SurveyDetailActivity give it,
     * once the last interview's server has let port 8690 go, and waits for the engine's server.
     */
    public static ActivityController<InterviewActivity> startInterview(Context context, long surveyId, long respondentId, boolean simulate) {
        // Waits for the port to close first, or the check below could see the previous interview's
        // server still listening.
        await(() -> !isEngineListening());
        Intent intent = new Intent(context, InterviewActivity.class)
                .putExtra("id", surveyId).putExtra("respondentId", respondentId).putExtra("simulate", simulate);
        ActivityController<InterviewActivity> controller = Robolectric.buildActivity(InterviewActivity.class, intent).setup();
        await(TestSupport::isEngineListening);
        return controller;
    }

    /** A request of the survey page to the engine's server; the response with its body read. */
    public static Response page(String method, String path, String body) throws IOException {
        Request request = new Request.Builder().url("http://127.0.0.1:8690" + path)
                .method(method, body == null ? null : RequestBody.create(MediaType.parse("application/json"), body)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // peekBody copies the body before the response is closed, so callers can read it
            // afterwards. Long.MAX_VALUE means no size limit.
            return response.newBuilder().body(response.peekBody(Long.MAX_VALUE)).build();
        }
    }

    private static boolean isEngineListening() {
        // Only a connect test: any IOException, a refusal or anything else, counts as not
        // listening.
        try (Socket socket = new Socket("127.0.0.1", 8690)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs the main looper until the condition holds, for 30 s at most. */
    public static void await(BooleanSupplier condition) {
        // A wall-clock deadline, checked after each idle, so the condition always gets at least
        // one looper pass before a timeout.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // Short sleeps give background threads time to run between looper passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs work posted on the looper while the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
