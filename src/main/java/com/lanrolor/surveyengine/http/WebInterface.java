/*
 * Connects the survey page and the engine in both directions. receive turns each HTTP request into
 * a Result by testing its method and path against a chain of anchored regexes with one reused
 * RouteMatcher. It then reads query parameters or the JSON body and calls the engine to report
 * device and respondent data, serve theme and survey files, save paused state, end the interview,
 * page lookup tables and drive file and audio features. send goes the other way and calls
 * Lanrolor.trigger in the page through a javascript: URL on the engine's UI thread.
 */
package com.lanrolor.surveyengine.http;

import android.content.Context;

import com.google.gson.internal.LinkedTreeMap;
import com.lanrolor.csvprocessor.SurveyFactory;
import com.lanrolor.json.GsonFactory;
import com.lanrolor.logging.FLog;
import com.lanrolor.models.dto.DeviceDTO;
import com.lanrolor.models.enums.DispositionCode;
import com.lanrolor.models.viewmodels.InterviewStateVM;
import com.lanrolor.surveyengine.SurveyEngine;
import com.lanrolor.surveyengine.SurveyTerminationOptions;
import com.lanrolor.surveyengine.lookuptables.LookupTableFetchResult;
import com.lanrolor.surveyengine.lookuptables.LookupTableParams;

import io.netty.buffer.ByteBuf;
import io.netty.util.CharsetUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebInterface {

    /**
     * Log tag passed to FLog.e when receive catches an exception.
     */
    static final String TAG = "WebInterface";

    /**
     * An HTTP status code plus a response payload; each factory sets body or file, or neither for
     * bare status results such as success and notFound.
     */
    public static class Result {
        public int code;
        public String body;
        public File file;

        private static Result create(int code) {
            final Result r = new Result();
            r.code = code;
            return r;
        }

        private static Result create(int code, String body) {
            final Result r = new Result();
            r.code = code;
            r.body = body;
            return r;
        }

        private static Result create(int code, File file) {
            final Result r = new Result();
            r.code = code;
            r.file = file;
            return r;
        }

        static Result success() {
            return create(200);
        }

        /**
         * Serialises with the identity Gson configuration, so the page receives the object's
         * fields as JSON.
         */
        static Result json(Object obj) {
            return create(200, GsonFactory.createIdentity().toJson(obj));
        }

        static Result notFound() {
            return create(404);
        }

        static Result error(String message) {
            return create(500, message);
        }

        /**
         * toString gives the exception class name followed by its message, and that text becomes
         * the 500 body.
         */
        static Result exception(Exception e) {
            return error(e.toString());
        }

        /**
         * Wraps the event name and its data in an EventMessage so both are serialised together
         * into one JSON body.
         */
        static Result event(String event, Object data) {
            final EventMessage msg = new EventMessage(event, data);
            final String json = GsonFactory.createIdentity().toJson(msg);
            return create(200, json);
        }

        /**
         * A null file from a lookup turns into 404 rather than a 200 with nothing to stream.
         */
        static Result file(File file) {
            if (file == null)
                return notFound();
            return create(200, file);
        }
    }

    /**
     * Holds one request's method and path while receive tries each route in turn; call a verb
     * method first, then match.
     */
    public class RouteMatcher {
        private String method;
        private String input;
        private boolean matchesMethod = true;
        public Matcher matcher;

        public RouteMatcher(String method, String input) {
            // Upper-cased here and in method(), so "get" and "GET" compare equal.
            this.method = method.toUpperCase();
            this.input = input;
        }

        public RouteMatcher method(String method) {
            // Overwrites the flag on every call instead of combining with the previous result,
            // which lets the same instance be tested against GET, then DELETE, then POST.
            matchesMethod = this.method.equals(method.toUpperCase());
            return this;
        }

        public RouteMatcher get() {
            return method("GET");
        }

        public RouteMatcher post() {
            return method("POST");
        }

        public RouteMatcher put() {
            return method("PUT");
        }

        public RouteMatcher delete() {
            return method("DELETE");
        }

        /**
         * A verb mismatch returns false without compiling the regex. find() is used, so routes
         * rely on their own ^ and $ anchors to match the whole path.
         */
        public boolean match(String regex) {
            if (!matchesMethod)
                return false;

            // Stored so group() reads the captures of the most recent match; it is only meaningful
            // after match returned true.
            matcher = Pattern.compile(regex).matcher(input);
            return matcher.find();
        }

        public String group(int group) {
            return matcher.group(group);
        }
    }

    SurveyEngine engine;

    public WebInterface(SurveyEngine engine) {
        this.engine = engine;
    }

    /**
     * Arguments are appended by toString without JSON encoding, so callers must pass values that
     * are already valid JavaScript literals; only the event type is quoted. Example: send("x", 1,
     * "\"a\"") yields Lanrolor.trigger("x", 1, "a").
     */
    public void send(final String type, Object... arguments) {
        // Only the event type is JSON-encoded, which adds quotes and escapes; e.g. type x becomes
        // "x".
        final StringBuilder strArgs = new StringBuilder(GsonFactory.createIdentity().toJson(type));
        for (Object arg : arguments) {
            strArgs.append(", ").append(arg);
        }

        // The script is built before posting, so the runnable only reads a finished string when it
        // loads the URL on the engine's UI thread.
        engine.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                engine.loadUrl("javascript:Lanrolor.trigger(" + strArgs.toString() + ")");
            }
        });
    }

    /**
     * Branches are tried top to bottom and the first match wins. Any exception, including a
     * missing required parameter (the null list's get(0) throws), is caught below and returned as
     * a 500.
     */
    public Result receive(ByteBuf content, String method, String path, Map<String, List<String>> parameters) {
        try {
            final RouteMatcher r = new RouteMatcher(method, path);
            if (r.get().match("^/preflight$")) {
                final HashMap<String, Object> response = new HashMap<>();
                response.put("device", DeviceDTO.getCurrent());
                response.put("respondent", engine.respondent);
                response.put("answers", engine.getAnswers());
                // The quotas key is left out when there are no quotas, so the page sees it only
                // when the engine holds some.
                if (engine.quotas.size() > 0) {
                    response.put("quotas", engine.quotas);
                }
                return Result.json(response);
            }
            else if (r.get().match("^/ready$")) {
                engine.pageDidLoad();
                // Required: without it the lookup throws and the request fails with 500. Any value
                // other than exactly "true" skips location collection, but the page still counts
                // as loaded.
                final String collectLocation = parameters.get("collectLocation").get(0);
                if (Objects.equals(collectLocation, "true"))
                    engine.locator.collectLocation();
                return Result.success();
            } else if (r.get().match("^/block_(\\w+)\\.css$")) {
                Context context = engine.getContext();
                return Result.file(SurveyFactory.getThemeCssFile(context, engine.survey.id, r.group(1)));
            } else if (r.get().match("^/(\\w+\\.\\w+)$")) {
                Context context = engine.getContext();
                switch (r.group(1)) {
                    case "custom.css":
                        // Passing null instead of a block name selects the survey's general theme
                        // CSS.
                        return Result.file(SurveyFactory.getThemeCssFile(context, engine.survey.id, null));
                    case "custom.js":
                        return Result.file(SurveyFactory.getThemeJsFile(context, engine.survey.id));
                    case "head.html":
                        return Result.file(SurveyFactory.getHeadFile(context, engine.survey.id));
                    case "survey.json":
                        return Result.file(SurveyFactory.getSurveyJsonFile(context, engine.survey.id));
                    default:
                        return Result.notFound();
                }
            } else if (r.delete().match("^/clear$")) {
                // Integer.valueOf throws on a non-numeric matrix, which ends as a 500.
                final int matrix = Integer.valueOf(parameters.get("matrix").get(0));
                final String variableName = parameters.get("variableName").get(0);
                engine.fileManager.removeFile(variableName, matrix);
                return Result.success();
            } else if (r.post().match("^/save$")) {
                // The aggregated request body is read as UTF-8 JSON shaped like InterviewStateVM.
                final String json = content.toString(CharsetUtil.UTF_8);
                InterviewStateVM m = GsonFactory.createIdentity().fromJson(json, InterviewStateVM.class);
                engine.setQuotas(m.quotas);
                engine.setAnswers(m.answers);
                engine.hasCompletionQuestion = m.hasCompletionQuestion;
                engine.completionQuestionReached = m.completionQuestionReached;
                // Only these respondent fields are copied onto the existing respondent object, so
                // its other fields keep their values.
                engine.respondent.email = m.respondent.email;
                engine.respondent.phone = m.respondent.phone;
                engine.respondent.timeZone = m.respondent.timeZone;
                engine.respondent.appointmentDate = m.respondent.appointmentDate;
                engine.respondent.firstAnsweredQuestion = m.respondent.firstAnsweredQuestion;
                engine.respondent.lastAnsweredQuestion = m.respondent.lastAnsweredQuestion;
                engine.respondent.language = m.respondent.language;
                engine.respondent.matrixByBlockName = m.matrixByBlockName;
                // Persists only after every field above is assigned, so the saved state reflects
                // the whole request.
                engine.savePausedState();
                return Result.success();
            } else if (r.get().match("^/quit$")) {
                String message = null;
                String redirectUrl = null;
                String disposition = null;
                boolean forcedQuit = false;
                boolean discard = false;
                boolean isClosedStrata = false;
                boolean allowContinue = false;
                // Only the presence of closedStrata matters; its value is never read.
                if (parameters.containsKey("closedStrata")) {
                    isClosedStrata = true;
                }
                if (parameters.containsKey("message")) {
                    message = parameters.get("message").get(0);
                }
                if (parameters.containsKey("redirectUrl")) {
                    redirectUrl = parameters.get("redirectUrl").get(0);
                }
                if (parameters.containsKey("disposition")) {
                    disposition = parameters.get("disposition").get(0);
                }
                // Only the exact string "true" turns these flags on; "1" or "TRUE" leave them
                // false.
                if (parameters.containsKey("forcedQuit")) {
                    forcedQuit = parameters.get("forcedQuit").get(0).equals("true");
                }
                if (parameters.containsKey("allowContinue")) {
                    allowContinue = parameters.get("allowContinue").get(0).equals("true");
                }
                if (parameters.containsKey("discard")) {
                    discard = parameters.get("discard").get(0).equals("true");
                }
                // The parameter is an ordinal index into DispositionCode, e.g. "0" picks the first
                // constant. A non-number or an index past the last constant throws and yields 500.
                DispositionCode dispositionCode = disposition == null ? null : DispositionCode.values()[Integer.parseInt(disposition)];
                SurveyTerminationOptions options = SurveyTerminationOptions.none();
                // At most one option applies, with redirect first, then forcedQuit, then discard;
                // e.g. redirectUrl together with discard=true gives a redirect only.
                if (redirectUrl != null) {
                    options = SurveyTerminationOptions.redirect(redirectUrl);
                } else if (forcedQuit) {
                    options = SurveyTerminationOptions.forcedQuit();
                } else if (discard) {
                    options = SurveyTerminationOptions.discard();
                }
                // No disposition shows the interrupt dialog and ignores all other parameters.
                // Otherwise closedStrata wins, then a non-empty message, and only then does the
                // interview end directly. allowContinue is used only in the closed-strata case.
                if (dispositionCode == null)
                    engine.showInterruptDialog();
                else if (isClosedStrata)
                    engine.showClosedStrataDialog(message, options, allowContinue);
                else if (message != null && message.length() > 0)
                    engine.showEndMessageDialog(dispositionCode, message, options);
                else {
                    engine.end(dispositionCode, options);
                }
                return Result.success();
            } else if (r.get().match("^/lookuptable$")) {
                // The params query value is itself a JSON object, parsed into a map that builds
                // the lookup parameters.
                final String json = parameters.get("params").get(0);
                final LinkedTreeMap map = GsonFactory.createIdentity().fromJson(json, LinkedTreeMap.class);
                final LookupTableParams params = new LookupTableParams(map);
                final LookupTableFetchResult result = new LookupTableFetchResult();
                // tableId and requestId are echoed back with the page, so the caller can pair each
                // response with its request.
                result.tableId = parameters.get("tableId").get(0);
                result.requestId = parameters.get("requestId").get(0);
                result.page = engine.lookupTable.getPage(result.tableId, params);
                return Result.json(result);
            } else if (r.get().match("^/filedialog/open$")) {
                final String variableName = parameters.get("variableName").get(0);
                final String mimeType = parameters.get("mimeType").get(0);
                final int matrix = Integer.valueOf(parameters.get("matrix").get(0));
                engine.fileManager.fileUpload.requestFile(variableName, mimeType, matrix);
                return Result.success();
            } else if (r.get().match("^/openUploadedFile$")) {
                final String variableName = parameters.get("variableName").get(0);
                final int matrix = Integer.valueOf(parameters.get("matrix").get(0));
                engine.openFile(variableName, matrix);
                return Result.success();
            } else if (r.get().match("^/audiorecording/(start|stop)$")) {
                // In simulation both start and stop return success without touching the recorder.
                if(engine.isSimulate()) //we are simulating the survey, recording is pointless
                    return Result.success();

                switch (r.group(1)) {
                    case "start":
                        // The start request names its variable with questionName, not variableName
                        // as the other routes do.
                        final String variableName = parameters.get("questionName").get(0);
                        final int matrix = Integer.valueOf(parameters.get("matrix").get(0));
                        engine.recorder.start(variableName, matrix);
                        break;
                    case "stop":
                        // A false result from stop is reported to the page as a 500 with a fixed
                        // message.
                        final boolean result = engine.recorder.stop();
                        if (!result)
                            return Result.error("Could not stop recording.");
                        break;
                }

                return Result.success();
            }

            // Unknown paths, and known paths with the wrong verb, both end here as 500 rather than
            // 404.
            return Result.error("route \"" + path + "\" does not exist.");
        } catch (Exception e) {
            // Logged here and also returned to the page as the exception's text.
            FLog.e(TAG, e);
            return Result.exception(e);
        }
    }
}
