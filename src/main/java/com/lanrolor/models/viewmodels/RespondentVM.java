/*
 * Respondent view model, built either blank for a simulated interview with a random seed, or from
 * a stored RealmRespondent with its location, interview, contact and sync fields copied. It
 * locates the answers JSON under the user folder, moving it from an older app-files location when
 * needed. It then reads that JSON into AnswerDTO arrays, optionally dropping file upload answers
 * that carry mentions.
 */
package com.lanrolor.models.viewmodels;

import android.content.Context;

import com.google.gson.JsonParseException;
import com.lanrolor.LanrolorApi;
import com.lanrolor.json.GsonFactory;
import com.lanrolor.logging.FLog;
import com.lanrolor.models.dto.AnswerDTO;
import com.lanrolor.models.enums.DispositionCode;
import com.lanrolor.models.enums.InterviewStatus;
import com.lanrolor.models.enums.RespondentDeletionReason;
import com.lanrolor.models.realm.RealmRespondent;
import com.lanrolor.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang3.time.DateUtils;

public class RespondentVM {
    private static final String TAG = RespondentVM.class.getSimpleName();

    public long id;
    public long respondentId;
    public long offlineUserId;
    public boolean shouldCollectLocation;
    public String offlineUserName = "";
    public Double latitude;
    public Double longitude;
    public int progress;
    public Date interviewStartDate;
    public long surveyId;
    public int seed;
    public String uuid;
    public Map<String, Integer> matrixByBlockName;
    public Map<String, String> columns;
    public InterviewStatus status;
    public String pin;
    public String email;
    public String phone;
    public String timeZone;
    public String language;
    public String firstAnsweredQuestion;
    public String lastAnsweredQuestion;
    public DispositionCode dispositionCode;
    public Date appointmentDate;
    public Date modifiedDate;
    public boolean synchronizedWithServer;
    public Date deletedDate;
    public RespondentDeletionReason deletionReason;
    public Date purgeDate;
    public Date syncDate;
    public Date completedDate;
    public boolean simulated;

    /**
     * Blank respondent for a simulated run: ids and survey are 0 and the location is unknown. uuid
     * stays null, so getAnswersFile returns null and getSavedAnswers returns null. Each instance
     * gets a fresh random seed, which may be negative.
     */
    public RespondentVM() {
        this.id = 0;
        this.respondentId = 0;
        offlineUserId = 0;
        shouldCollectLocation = false;
        offlineUserName = "";
        latitude = null;
        longitude = null;
        progress = 0;
        surveyId = 0;

        this.seed = new Random().nextInt();
        simulated = true;
    }

    /**
     * Respondent read from storage, so simulated is false.
     */
    public RespondentVM(RealmRespondent realmRespondent) {
        this.id = realmRespondent.getId();
        this.respondentId = realmRespondent.getRespondentId();
        simulated = false;

        /* Location. */
        this.latitude = Double.isNaN(realmRespondent.getLatitude()) ? null : realmRespondent.getLatitude();
        this.longitude = Double.isNaN(realmRespondent.getLongitude()) ? null : realmRespondent.getLongitude();

        /* Interview. */
        this.progress = realmRespondent.getProgress();
        this.seed = realmRespondent.getSeed();
        this.interviewStartDate = realmRespondent.getInterviewStartDate();
        this.uuid = realmRespondent.getUuid();
        this.matrixByBlockName = realmRespondent.getBlockMatrixMap();
        this.columns = realmRespondent.getColumnMap();
        if (realmRespondent.getAppointmentDate() != null) {
            // The appointment is exposed as the "$APPOINTMENT" column, formatted with the pattern
            // yyyy-MM-dd HH:mm in the default time zone. It is written into the map returned by
            // getColumnMap.
            this.columns.put("$APPOINTMENT", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(realmRespondent.getAppointmentDate()));
        }

        /* Respondent. */
        this.status = realmRespondent.getStatus();
        this.pin = realmRespondent.getPin();
        this.email = realmRespondent.getEmail();
        this.phone = realmRespondent.getPhone();
        this.timeZone = realmRespondent.getTimeZone();
        this.language = realmRespondent.getLanguage();
        this.firstAnsweredQuestion = realmRespondent.getFirstAnsweredQuestion();
        this.lastAnsweredQuestion = realmRespondent.getLastAnsweredQuestion();
        this.dispositionCode = realmRespondent.getDispositionCode();
        this.appointmentDate = realmRespondent.getAppointmentDate();
        this.modifiedDate = realmRespondent.getModifiedDate();
        this.synchronizedWithServer = realmRespondent.isSynchronizedWithServer();
        this.deletedDate = realmRespondent.getDeletedDate();
        this.deletionReason = realmRespondent.getDeletionReason();
        this.purgeDate = realmRespondent.getPurgeDate();
        this.syncDate = realmRespondent.getSyncDate();

        // The completion time is the start plus the stored duration in seconds, cast to int; e.g.
        // a start at 10:00:00 with a duration of 95 gives 10:01:35. With no start, completedDate
        // stays null and the start becomes the construction time.
        if (this.interviewStartDate != null) {
            this.completedDate = DateUtils.addSeconds(this.interviewStartDate, (int) realmRespondent.getInterviewDuration());
        } else {
            this.interviewStartDate = new Date();
        }

        this.surveyId = realmRespondent.getSurveyId();
    }

    /**
     * One VM per record, in input order; the list is presized to the input size.
     */
    public static List<RespondentVM> listFromRespondents(List<RealmRespondent> realmRespondents) {
        List<RespondentVM> vmList = new ArrayList<>(realmRespondents.size());
        for (RealmRespondent realmRespondent : realmRespondents) {
            vmList.add(new RespondentVM(realmRespondent));
        }
        return vmList;
    }

    public SurveyVM getSurvey(Context ctx) {
        return LanrolorApi.getSurvey(ctx, surveyId);
    }

    /**
     * Older location, under the app's files dir instead of the user folder. A folder that cannot
     * be created is only logged.
     */
    public File getV1AnswersFile(Context ctx) {
        File baseDir = new File(ctx.getFilesDir(), "answers");
        if (!baseDir.isDirectory() && !baseDir.mkdirs()) FLog.i(TAG, "Could not create folders.");
        return new File(baseDir, uuid + ".json");
    }

    /**
     * Returns null when uuid is null; otherwise returns answers/<uuid>.json in the user folder.
     */
    public File getAnswersFile(Context ctx) {
        if (uuid == null) return null;
        File baseDir = new File(LanrolorApi.getUserDir(ctx), "answers");
        if (!baseDir.isDirectory() && !baseDir.mkdirs()) FLog.i(TAG, "Could not create folders.");
        File answerFile = new File(baseDir, uuid + ".json");

        File v1File = getV1AnswersFile(ctx);
        // An answers file still at the older location is moved into the user folder on first
        // access. A failed copy leaves the old file in place and returns its path.
        if (!answerFile.exists() && v1File.exists()) {
            try {
                FileUtils.copy(v1File, answerFile);
                // The old file is removed only after a successful copy.
                v1File.delete();
            } catch (IOException e) {
                e.printStackTrace();
                return v1File;
            }
        }

        return answerFile;
    }

    /**
     * Same as passing false, so file upload answers are kept.
     */
    public AnswerDTO[] getSavedAnswers(Context ctx) {
        return getSavedAnswers(ctx, false);
    }

    /**
     * Returns null when there is no uuid or no file. Returns an empty array when the content fails
     * to parse or parses to null. Otherwise returns the parsed answers, optionally filtered.
     */
    public AnswerDTO[] getSavedAnswers(Context ctx, boolean omitFileUploadAnswers) {
        File file = getAnswersFile(ctx);
        if (file != null && file.exists()) {
            String rawFileContents = FileUtils.readToEnd(file);

            try {
                AnswerDTO[] answers;
                // Content with a "Matrices" property, as the sync writes it, is parsed with the
                // default factory, whatever the order of the fields.
                if (rawFileContents.contains("\"Matrices\":")) {
                    answers = GsonFactory.create().fromJson(rawFileContents, AnswerDTO[].class);
                } else {
                    answers = GsonFactory.createIdentity().fromJson(rawFileContents, AnswerDTO[].class);
                }

                // Gson yields null for empty input; this sends that case down the same empty-array
                // path as a parse error.
                if (answers == null) {
                    throw new JsonParseException("Parsed result was null");
                }

                return omitFileUploadAnswers ? omitFileUploadAnswers(answers) : answers;
            } catch (JsonParseException e) {
                // The raw content is logged at debug level ahead of the exception, and an empty
                // array is returned.
                FLog.d(TAG, "Could not parse answers file " + file.getName() + ". Dumping contents...");
                FLog.d(TAG, rawFileContents);

                FLog.e(TAG, e);
                return new AnswerDTO[0];
            }
        }
        return null;
    }

    /**
     * Returns the answers without the file upload answers that have mentions.
     */
    private AnswerDTO[] omitFileUploadAnswers(AnswerDTO[] answers) {
        // Copied into an ArrayList because Arrays.asList is fixed-size and remove would throw on
        // it.
        List<AnswerDTO> list = new ArrayList<>(Arrays.asList(answers));
        for (int i = 0; i < list.size(); i++) {
            AnswerDTO answer = list.get(i);
            // Only file upload answers with mentions are dropped; file upload answers without
            // mentions are kept.
            if (answer.isFileUploadAnswer() && answer.hasMentions()) {
                list.remove(i);
                // Stepping back after a removal checks the element that shifted into slot i, so
                // two adjacent matches at 2 and 3 are both removed.
                i--;
            }
        }
        return list.toArray(new AnswerDTO[0]);
    }
}
