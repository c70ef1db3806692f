/*
 * Runs one survey interview inside a WebView. The constructor loads the survey, quotas and
 * respondent through Realm facades (or builds an in-memory respondent when simulating), wires the
 * file, audio, location and page-bridge helpers, and starts a local HTTP server whose readiness
 * releases a latch. load() waits on that latch off the UI thread and then points the WebView at
 * the server. The page and helpers call back in to cache answers, save paused state and show
 * dialogs; broadcasts, console messages and dialog buttons lead to end(). end() settles the final
 * disposition, tears down the server, logger and receivers, then stores or discards the
 * respondent, starts a sync and finishes the activity.
 */
package com.lanrolor.surveyengine;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.ConsoleMessage;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.lanrolor.LanrolorApi;
import com.lanrolor.csvprocessor.SurveyFactory;
import com.lanrolor.json.GsonFactory;
import com.lanrolor.logging.AsyncLogger;
import com.lanrolor.logging.FLog;
import com.lanrolor.models.dto.AnswerDTO;
import com.lanrolor.models.dto.DeviceDTO;
import com.lanrolor.models.enums.DispositionCode;
import com.lanrolor.models.enums.QuotaStatus;
import com.lanrolor.models.facades.QuotaFacade;
import com.lanrolor.models.facades.RespondentFacade;
import com.lanrolor.models.facades.SurveyFacade;
import com.lanrolor.models.realm.RealmQuota;
import com.lanrolor.models.realm.RealmRespondent;
import com.lanrolor.models.realm.RealmSurvey;
import com.lanrolor.models.viewmodels.QuotaVM;
import com.lanrolor.models.viewmodels.RespondentVM;
import com.lanrolor.models.viewmodels.SurveyVM;
import com.lanrolor.network.SyncManager;
import com.lanrolor.network.SyncParams;
import com.lanrolor.surveyengine.http.HttpServer;
import com.lanrolor.surveyengine.http.WebInterface;
import com.lanrolor.surveyengine.lookuptables.LookupTableRenderer;
import com.lanrolor.surveyengine.views.InterruptDialog;
import com.lanrolor.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Hosts one survey interview in a WebView served by a local HTTP server on port 8690; the static
 * ids track the interview in progress and are reset by end().
 */
public class SurveyEngine extends WebView {

    private static final String TAG = SurveyEngine.class.getSimpleName();
    /**
     * Actions for local broadcasts, matched by value in mMessageReceiver's switch; a sender must
     * use these exact constants or nothing happens.
     */
    public static final String DROP_SURVEY_BROADCAST_EVENT = "surveyengine-drop-survey-event";
    public static final String INTERRUPT_SURVEY_BROADCAST_EVENT = "surveyengine-interrupt-survey-event";
    public static final String TAKE_APPOINTMENT_BROADCAST_EVENT = "surveyengine-take-appointment-event";
    /**
     * Together with dateFormat, builds both the log header and the log file name, e.g. a start at
     * 14:05:09 gives the time part 140509.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Holds -1 while no interview is in progress: before an engine is constructed and after end().
     */
    public static int currentSurveyId = -1;
    /**
     * Set from the respondent in the constructor; end() sets it to 0, while currentSurveyId goes
     * back to -1.
     */
    public static int currentRespondentId = -1;

    /**
     * Volatile because onRendererLoaded writes it from a background thread while isLoaded() may be
     * read from any thread.
     */
    private volatile boolean isLoaded = false;
    /**
     * When true, quotas are empty, the respondent is never stored, end() persists and syncs
     * nothing, and load() opens the debug route.
     */
    private boolean simulate = false;
    /**
     * Replaceable through setActivity; facades, UI-thread work, dialogs and finish() all use
     * whichever activity is current.
     */
    private FragmentActivity activity;

    public SurveyEngineListener listener;
    private AsyncLogger logger;
    public SurveyVM survey;
    public RespondentVM respondent;
    public List<QuotaVM> quotas;
    public RespondentFileManager fileManager;
    public AudioRecorder recorder;
    public GeoLocator locator;
    public WebInterface webInterface;

    private long interviewStartMillis;
    private Date interviewStartDate;
    /**
     * Both completion flags are set from outside and only read by end(), where they can override
     * the requested disposition.
     */
    public boolean hasCompletionQuestion;
    public boolean completionQuestionReached;
    public LookupTableRenderer lookupTable;

    private SurveyWebViewClient client;
    /**
     * Counted down once, when the server start resolves; load() waits on it.
     */
    private final CountDownLatch serverReady;
    private HttpServer server;

    /**
     * Order matters: simulate must be set before getQuotas reads it, survey must exist before
     * createRespondent reads its default language, and respondent must exist before setOfflineUser
     * and the static ids.
     */
    public SurveyEngine(final FragmentActivity activity, long surveyId, long respondentId, boolean simulate) {
        super(activity);
        FLog.d(TAG, String.format("Initialized survey engine with survey id %d, respondent id %d%s", surveyId, respondentId, simulate ? " simulated" : ""));
        this.activity = activity;
        this.simulate = simulate;
        survey = getSurvey(surveyId);
        quotas = getQuotas(surveyId);
        // An id of 0 or less creates a new respondent; a positive id that is not found yields a
        // blank RespondentVM from getRespondent.
        respondent = respondentId > 0 ? getRespondent(respondentId) : createRespondent(surveyId, simulate);
        setOfflineUser();
        fileManager = new RespondentFileManager(activity, this);
        recorder = new AudioRecorder(activity, this);
        locator = new GeoLocator(activity, this);
        webInterface = new WebInterface(this);
        lookupTable = new LookupTableRenderer(activity);
        this.progress = new ProgressDialog(activity);
        // savePausedState subtracts it from the current time to get the duration in seconds.
        interviewStartMillis = new Date().getTime();
        interviewStartDate = new Date();
        currentSurveyId = (int)surveyId;
        // Narrowed to int, like currentSurveyId above.
        currentRespondentId = (int)respondent.id;
        setWebChromeClient(webChromeClient);
        client = new SurveyWebViewClient(this);
        setWebViewClient(client);
        setupWebSettings(this.getSettings());
        setupAsyncLogger();
        // Receivers stay registered until end() unregisters them.
        registerReceivers();

        serverReady = new CountDownLatch(1);
        // The port must match the URLs built in load().
        server = new HttpServer(8690, this);
        server.start().done(v -> serverReady.countDown());
    }

    private synchronized void setupAsyncLogger() {
        // Simulated interviews never write a debug log file, even when debug logs are enabled.
        // The file open listener waits for this method, so the logger field is set when it runs.
        if (LanrolorApi.isDebugLogsEnabled(getContext()) && !this.respondent.simulated) {
            // The logger gets a supplier for its file and a callback run once the file is opened,
            // which writes a comment header.
            logger = new AsyncLogger(
                    () -> getLogFile(),
                    (f) -> {
                        synchronized (SurveyEngine.this) {
                            logger.writeLine("# " + dateFormat.format(interviewStartDate) + " " + timeFormat.format(interviewStartDate));
                            logger.writeLine("# LanrolorMobileOffline v" + LanrolorApi.getAppVersion() + " on " + DeviceDTO.getCurrent().toString());
                            logger.writeLine(String.format("# Survey %s id %d v%d", survey.name, survey.id, survey.version));
                            logger.writeLine(String.format("# Respondent id %d [%s]", respondent.id, respondent.uuid));
                        }
                    });
        }
    }

    @SuppressLint("DefaultLocale")
    private File getLogFile() {
        // Placed in the survey's own directory and named from the respondent's interviewStartDate,
        // not the engine's interviewStartDate field.
        return new File(
                SurveyFactory.getSurveyDir(getContext(), survey.id),
                String.format("interview.%s.%s.yml", dateFormat.format(respondent.interviewStartDate), timeFormat.format(respondent.interviewStartDate)));
    }

    /**
     * Goes through the current activity, so after setActivity actions run on the new one.
     */
    public void runOnUiThread(Runnable action) {
        activity.runOnUiThread(action);
    }

    public void load() {
        // A separate thread because await blocks; a timeout after 3000 ms or an interruption still
        // goes on to load the page, only without waiting further.
        new Thread(() -> {
            try {
                if (serverReady.getCount() > 0) {
                    serverReady.await(3000, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                FLog.e(TAG, e);
            }
            // loadUrl is a WebView call and so is posted to the UI thread.
            activity.runOnUiThread(() -> {
                if (simulate) {
                    // Both routes are hash fragments of the same page and pass it localhost:8690
                    // so the page connects back to this engine's server.
                    loadUrl("http://localhost:8690/surveyengine/" + "#/debug/localhost:8690?mobile=true&messages=false");
                } else {
                    loadUrl("http://localhost:8690/surveyengine/" + "#/connect/localhost:8690?mobile=true&messages=false");
                }
            });
        }).start();
    }

    /**
     * Every result goes to all three helpers in turn: file manager, recorder, then locator.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        fileManager.onActivityResult(requestCode, resultCode, data);
        recorder.onActivityResult(requestCode);
        locator.onActivityResult(requestCode);
    }

    /**
     * Package-private and created in the constructor; showProgressDialog assumes it is set.
     */
    ProgressDialog progress;

    public void showProgressDialog() {
        progress.setMessage(getContext().getString(R.string.uploading_file));
        progress.show();
    }

    public void dismissProgressDialog() {
        if (progress != null && progress.isShowing())
            progress.dismiss();
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        recorder.onRequestPermissionsResult(requestCode, permissions, grantResults);
        locator.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The facade is closed in finally, even when the lookup or the view-model constructor throws.
     */
    public SurveyVM getSurvey(long surveyId) {
        SurveyFacade surveys = new SurveyFacade(activity);
        try {
            RealmSurvey s = surveys.find(surveyId);
            return new SurveyVM(s);
        } finally {
            surveys.close();
        }
    }

    public List<QuotaVM> getQuotas(long surveyId) {
        // Simulated runs get an empty list, which setQuotas may later replace.
        if (simulate) return new ArrayList<>();
        QuotaFacade quotas = new QuotaFacade(activity);
        try {
            List<RealmQuota> q = quotas.findAll(surveyId);
            return QuotaVM.listFromQuotas(q);
        } finally {
            quotas.close();
        }
    }

    /**
     * A simulated respondent lives only in memory and takes the survey's default language; a real
     * one is created in Realm and converted.
     */
    public RespondentVM createRespondent(long surveyId, boolean simulated) {
        if (simulated) {
            RespondentVM respondent = new RespondentVM();
            respondent.language = survey.defaultLanguage;
            return respondent;
        }
        RespondentFacade respondents = new RespondentFacade(activity);
        try {
            RealmRespondent r = respondents.createForSurvey(surveyId);
            return new RespondentVM(r);
        } finally {
            respondents.close();
            // Runs in finally, so the survey's respondent count is refreshed even when creation
            // throws.
            SurveyVM.updateRespondentsCount(activity, surveyId);
        }
    }

    public RespondentVM getRespondent(long id) {
        RespondentFacade respondents = new RespondentFacade(activity);
        try {
            RealmRespondent r = respondents.find(id);
            if (r != null) {
                FLog.d(TAG, String.format("Resumed respondent id %d (server id: %d)", id, r.getRespondentId()));
                return new RespondentVM(r);
            }
            // A missing id still gives the engine a non-null respondent to fill in.
            return new RespondentVM();
        } finally {
            respondents.close();
        }
    }

    private void setOfflineUser() {
        this.respondent.offlineUserId = LanrolorApi.getUserId(getContext());
        // Full name is first name, a space, then last name.
        this.respondent.offlineUserName = LanrolorApi.getFirstName(getContext()) + " " + LanrolorApi.getLastName(getContext());
    }

    /**
     * Null until getAnswers first loads the saved answers or setAnswers supplies new ones.
     */
    private AnswerDTO[] answers;

    public AnswerDTO[] getAnswers() {
        // Loaded from the respondent's saved file only on the first call; later calls return the
        // cached array.
        if (answers == null) answers = respondent.getSavedAnswers(getContext());
        return answers;
    }

    public void setAnswers(AnswerDTO[] answers) {
        // The cache is replaced before writing, so getAnswers returns the new answers even if
        // saving fails; without an answers file nothing is written.
        this.answers = answers;
        try {
            String json = GsonFactory.createIdentity().toJson(answers);
            File f = respondent.getAnswersFile(activity);
            if (f != null)
                FileUtils.save(json, f);
            FLog.d(TAG, String.format("Saved %d answers", answers.length));
        } catch (IOException e) {
            FLog.e(TAG, e);
        }
    }

    /**
     * Copies the in-memory progress into the stored respondent so the interview can be resumed
     * later.
     */
    public void savePausedState() {
        dismissProgressDialog();
        RespondentFacade respondents = new RespondentFacade(activity);
        respondents.update(respondent.id, (r, realm) -> {
            // A paused respondent still marked Empty becomes Dropped; any other code is kept.
            if (r.getDispositionCode() == DispositionCode.Empty)
                r.setDispositionCode(DispositionCode.Dropped);
            r.setFirstAnsweredQuestion(respondent.firstAnsweredQuestion);
            r.setLastAnsweredQuestion(respondent.lastAnsweredQuestion);
            r.setBlockMatrixMap(realm, respondent.matrixByBlockName);
            // Whole seconds since construction, truncated: 90 500 ms elapsed stores 90.
            r.setInterviewDuration(TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - interviewStartMillis));
            r.setInterviewStartDate(interviewStartDate);
            r.setLanguage(respondent.language);
            r.setPhone(respondent.phone);
            r.setEmail(respondent.email);
            // Cleared so the next sync sends the updated respondent.
            r.setSynchronizedWithServer(false);
        });
        respondents.close();
    }

    public void setQuotas(QuotaVM[] quotas) {
        // The fixed-size list backed by the given array; finalizeRealmRespondent writes these
        // counts back when the interview completes.
        this.quotas = Arrays.asList(quotas);
    }

    public File getBaseDir() {
        return LanrolorApi.getSurveyEngineDir(activity);
    }

    public void setActivity(FragmentActivity a) {
        activity = a;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public boolean isSimulate() {
        return this.simulate;
    }

    private void setupWebSettings(WebSettings settings) {
        setPadding(0, 0, 0, 0);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(false);
        // Caching is off so each load fetches the survey page from the local server afresh.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        settings.setSaveFormData(false);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Remote WebView debugging is turned on only for debuggable builds on KitKat or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);
    }

    public void onRendererLoaded() {
        new Thread() {
            @Override
            public void run() {
                // Written on a new thread; the field is volatile so other threads see the change.
                isLoaded = true;
            }
        }.start();
    }

    public void pageDidLoad() {
        // Does nothing until a listener is assigned.
        if (listener != null)
            listener.pageDidLoad();
    }

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Lines starting with "---" go only to the interview log, and are dropped when no
            // logger exists; they skip FLog and Log.v.
            if (consoleMessage.message().startsWith("---")) {
                if (logger != null)
                    logger.writeLine(consoleMessage.message());
                return true;
            } else {
                FLog.writeLine(consoleMessage.message());
            }
            Log.v(TAG, consoleMessage.message());
            // This page message ends the interview as Interrupted after a toast.
            if (consoleMessage.message().contains("An error occurred downloading the survey.")) {
                Toast.makeText(getContext(), R.string.toast_error, Toast.LENGTH_LONG).show();
                end(DispositionCode.Interrupted);
            }
            return true;
        }
    };

    private void registerReceivers() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
        // One receiver handles all three actions; unregisterReceivers removes it for all of them
        // at once.
        manager.registerReceiver(mMessageReceiver, new IntentFilter(DROP_SURVEY_BROADCAST_EVENT));
        manager.registerReceiver(mMessageReceiver, new IntentFilter(INTERRUPT_SURVEY_BROADCAST_EVENT));
        manager.registerReceiver(mMessageReceiver, new IntentFilter(TAKE_APPOINTMENT_BROADCAST_EVENT));
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case DROP_SURVEY_BROADCAST_EVENT:
                    end(DispositionCode.Dropped);
                    break;

                case INTERRUPT_SURVEY_BROADCAST_EVENT:
                    end(DispositionCode.Interrupted);
                    break;

                case TAKE_APPOINTMENT_BROADCAST_EVENT:
                    // The sender must put a Date under the "time" extra.
                    Date time = (Date)intent.getSerializableExtra("time");
                    takeAppointment(time);
                    break;

            }
        }
    };

    public void takeAppointment(Date time) {
        // Stops recording before end() is reached; the appointment date set here is written by
        // finalizeRealmRespondent.
        recorder.stop();
        respondent.appointmentDate = time;
        end(DispositionCode.Interrupted);
    }

    public void end(DispositionCode disposition) {
        // Default options: not forced, no discard, no redirect.
        end(disposition, SurveyTerminationOptions.none());
    }

    /**
     * The requested code can be overridden. A completed respondent stays Completed. Otherwise,
     * unless forcedQuit, a survey with a completion question yields Completed once it was reached,
     * and turns a requested Completed into Interrupted when it was not. Example:
     * hasCompletionQuestion is true and the question was not reached, so end(Completed) stores
     * Interrupted while end(Dropped) stores Dropped.
     */
    public void end(DispositionCode disposition, SurveyTerminationOptions options) {
        DispositionCode targetDispositionCode = disposition;
        if (respondent.dispositionCode == DispositionCode.Completed) {
            FLog.d(TAG, "Respondent was already completed. We will not change disposition code.");
            targetDispositionCode = DispositionCode.Completed;
        } else if (!options.forcedQuit && hasCompletionQuestion) {
            if (completionQuestionReached) {
                FLog.d(TAG, "Completion question was reached. Changing disposition code to Completed.");
                targetDispositionCode = DispositionCode.Completed;
            } else if (disposition == DispositionCode.Completed) {
                FLog.d(TAG, "Completion question was not reached. Changing disposition code to Interrupted.");
                targetDispositionCode = DispositionCode.Interrupted;
            }
        }
        // Teardown runs before any storage, so recording, receivers and the server stop even for
        // simulated runs.
        recorder.stop();
        currentSurveyId = -1;
        currentRespondentId = 0;
        unregisterReceivers();
        if (server != null) server.close();
        if (logger != null) {
            // The last log line records the final code, not the requested one.
            logger.writeLine("# Closed with disposition code " + targetDispositionCode.name());
            logger.close();
        }
        // A discard deletes the respondent and starts no sync; otherwise the respondent is
        // finalized and an interview sync starts for this survey.
        if (!simulate) {
            if (options.discard) discardRealmRespondent();
            else {
                finalizeRealmRespondent(targetDispositionCode);
                SyncParams params = new SyncParams();
                params.surveyId = survey.id;
                LanrolorApi.startSync(activity, SyncManager.SyncType.INTERVIEW, params);
            }
        }
        // The activity is finished before any redirect is opened.
        activity.finish();
        if (options.redirectUrl != null && options.redirectUrl.length() > 0) {
            try {
                if (!options.redirectUrl.startsWith("http"))
                    options.redirectUrl = "http://" + options.redirectUrl;
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(options.redirectUrl));
                getContext().startActivity(i);
            } catch (Exception e) {
                FLog.e(TAG, e);
            }
        }
        FLog.d(TAG, String.format("Ended survey id %d with disposition %s, respondent id %d (server id: %d)", survey.id, targetDispositionCode.toString(), respondent.id, respondent.respondentId));
    }

    public void discardRealmRespondent() {
        RespondentFacade respondents = new RespondentFacade(activity);
        // Removes the respondent with its data, then refreshes the survey's respondent count.
        respondents.deleteWithData(respondent.id);
        SurveyVM.updateRespondentsCount(activity, survey.id);
        respondents.close();
        FLog.d(TAG, String.format("Discarded respondent id %d (server id: %d)", respondent.id, respondent.respondentId));
    }

    public void finalizeRealmRespondent(DispositionCode dispositionCode) {
        RespondentFacade respondents = new RespondentFacade(activity);
        respondents.update(respondent.id, (r, realm) -> {
            r.setSynchronizedWithServer(false);
            // Coordinates are written only when known, so earlier stored values survive; the
            // appointment date is always written, null included.
            if (respondent.latitude != null) r.setLatitude(respondent.latitude);
            if (respondent.longitude != null) r.setLongitude(respondent.longitude);
            r.setAppointmentDate(respondent.appointmentDate);
            r.setDispositionCode(dispositionCode);
        });
        // Quota counts are written back only for completed interviews.
        if (dispositionCode == DispositionCode.Completed) {
            QuotaFacade quotaFacade = new QuotaFacade(activity);
            for (QuotaVM quota : quotas) {
                quotaFacade.update(quota.id, (q, realm) -> {
                    q.setFrequency(quota.frequency);
                    // A status is set only when the objective is above 0: objective 50 with
                    // frequency 50 closes the quota, with 49 leaves it open. The user-level counts
                    // below follow the same rule.
                    if (q.getObjective() > 0) {
                        if (q.getFrequency() >= q.getObjective()) q.setStatus(QuotaStatus.Closed.ordinal());
                        else if (q.getFrequency() < q.getObjective()) q.setStatus(QuotaStatus.Open.ordinal());
                    }
                    q.setUserFrequency(quota.userFrequency);
                    if (q.getUserObjective() > 0) {
                        if (q.getUserFrequency() >= q.getUserObjective()) q.setUserStatus(QuotaStatus.Closed.ordinal());
                        else if (q.getUserFrequency() < q.getUserObjective()) q.setUserStatus(QuotaStatus.Open.ordinal());
                    }
                });
            }
            quotaFacade.close();
        }
        SurveyVM.updateRespondentsCount(activity, survey.id);
        respondents.close();
    }

    /**
     * The dialog cannot be cancelled, so the interviewer must choose. With canGoBack, continuing
     * asks the page for the next page while quitting ends as OutOfQuota; without it the only
     * button ends as OutOfQuota. A null or empty message falls back to a default text.
     */
    public void showClosedStrataDialog(String message, final SurveyTerminationOptions options, boolean canGoBack) {
        runOnUiThread(() -> {
            if (canGoBack) {
                String text = message == null || message.length() == 0 ? activity.getString(R.string.dialog_survey_quota_met_message) : message;
                new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.dialog_title_warning))
                    .setMessage(text)
                    .setPositiveButton(activity.getString(R.string.action_continue), (dialog, which) -> {
                        webInterface.send("nextPage");
                        dialog.dismiss();
                    })
                    .setNegativeButton(activity.getString(R.string.action_quit), (dialog, which) -> {
                        end(DispositionCode.OutOfQuota, options);
                        dialog.dismiss();
                    })
                    .setCancelable(false)
                    .create()
                    .show();
            } else {
                String text = message == null || message.length() == 0 ? activity.getString(R.string.dialog_survey_closed_message) : message;
                new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.dialog_survey_closed_title))
                    .setMessage(text)
                    .setNegativeButton(activity.getString(R.string.action_ok), (dialog, which) -> {
                        end(DispositionCode.OutOfQuota, options);
                        dialog.dismiss();
                    })
                    .setCancelable(false)
                    .create()
                    .show();
            }
        });
    }

    /**
     * Not cancellable; OK ends with the given code and options.
     */
    public void showEndMessageDialog(DispositionCode dispositionCode, String message, final SurveyTerminationOptions options) {
        runOnUiThread(() -> {
            new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(activity.getString(R.string.action_ok), (dialog, which) -> {
                    end(dispositionCode, options);
                    dialog.dismiss();
                })
                .setCancelable(false)
                .create()
                .show();
        });
    }

    public void showInterruptDialog() {
        // A simulated run ends at once as Dropped, without showing the dialog.
        if (simulate) end(DispositionCode.Dropped);
        else InterruptDialog.newInstance().show(activity.getSupportFragmentManager(), "InterruptDialog");
    }

    public void openFile(String variableFullName, int fileIndex) {
        File f = fileManager.getFile(variableFullName, fileIndex);
        // The file is copied to the app's private cache, which the FileProvider shares with the
        // viewer alone. A failed copy is logged and no viewer is launched.
        File externalFile = new File(getContext().getCacheDir(), f.getName());
        try {
            FileUtils.copy(f, externalFile);
        } catch (IOException e) {
            FLog.e(TAG, e);
            return;
        }
        // The authority must match the FileProvider declared for the app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(getContext(), "com.lanrolor.voxcomobile.fileprovider", externalFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, getFileMimeType(externalFile));
        // Lets the viewer read the content URI without any storage permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getContext().startActivity(intent);
    }

    public String getFileMimeType(File file) {
        String extension = FileUtils.getExtension(file);
        // May be null when the extension is unknown; "mp5" is a saved 3gpp.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.equals("mp5") ? "3gpp" : extension);
    }

    public void setTextSize(int textSize) {
        // The value is the text zoom in percent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            getSettings().setTextZoom(textSize);
    }

    public void toggleDebugPanel() {
        // The page itself decides what toggling the debug panel does.
        webInterface.send("toggleDebugPanel");
    }

    /**
     * The page receives the chosen file's name in its fileName field.
     */
    public void fileSelected(String var, String fileName, File file, long size, int storedFileIndex) {
        // If a put fails, the error is logged and the partial object is still sent.
        JSONObject child = new JSONObject();
        try {
            child.put("variableName", var);
            child.put("fileName", fileName);
            child.put("size", size);
        } catch (Exception e) {
            FLog.e(TAG, e);
        }
        // The page is told about the file before the file manager records it.
        webInterface.send("fileUploadSelected", child);
        fileManager.addFile(var, fileName, file, storedFileIndex);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // phone fields get a signed decimal number keyboard instead
        if (outAttrs.inputType == (outAttrs.inputType | InputType.TYPE_CLASS_PHONE)) {
            outAttrs.inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
        return connection;
    }
}
