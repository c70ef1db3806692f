/*
 * Turns a stored survey record into a plain object whose public fields hold a snapshot of its
 * values, so screens can read them without the database. Methods that need live data take a
 * Context and open a facade for that one call, closing it in a finally block. This covers quota
 * state, quota lists, respondents and the local survey files. The static updateRespondentsCount
 * recounts respondents and writes both counts back to the stored survey, so only view models built
 * afterwards see the new counts and completed flag.
 */
package com.lanrolor.models.viewmodels;

import android.content.Context;

import com.lanrolor.LanrolorSettings;
import com.lanrolor.csvprocessor.SurveyFactory;
import com.lanrolor.models.enums.AllowSaveAndContinue;
import com.lanrolor.models.enums.ClosedStrataRule;
import com.lanrolor.models.enums.QuotaStatus;
import com.lanrolor.models.facades.QuotaFacade;
import com.lanrolor.models.facades.RespondentFacade;
import com.lanrolor.models.facades.SurveyFacade;
import com.lanrolor.models.facades.operations.UpdateOperation;
import com.lanrolor.models.realm.RealmColumn;
import com.lanrolor.models.realm.RealmQuota;
import com.lanrolor.models.realm.RealmSurvey;
import com.lanrolor.models.realm.RealmVariableChoicesLabels;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SurveyVM {

    private static final String TAG = SurveyVM.class.getSimpleName();

    /**
     * Copies scalar values once, so they don't follow later changes to the stored survey; build a
     * new instance to refresh them.
     */
    public SurveyVM(RealmSurvey survey) {

        this.id = survey.getId();
        this.name = survey.getName();
        this.title = survey.getTitle();
        this.description = survey.getDescription();
        this.defaultLanguage = survey.getDefaultLanguage();
        this.active = survey.isActive();
        this.downloaded = survey.isDownloaded();
        this.allMediaDownloaded = survey.isAllMediaDownloaded();
        this.version = survey.getVersion();
        this.objective = survey.getObjective();
        this.frequency = survey.getFrequency();
        this.userObjective = survey.getUserObjective();
        this.userFrequency = survey.getUserFrequency();
        this.completedCount = survey.getCompletedCount();
        this.respondentsCount = survey.getRespondentsCount();
        this.receivedDate = survey.getReceivedDate();
        this.canCreateCases = survey.isCanCreateCases();
        this.closedStrataRule = survey.getClosedStrataRule();
        this.allowSaveAndContinue = survey.getAllowSaveAndContinue();
        // A survey is completed only with a positive objective: objective 10 with 10 completed
        // gives true and 9 gives false, while objective 0 gives false whatever the count.
        this.completed = objective > 0 && completedCount >= objective;
        // LinkedHashMap keeps columns in the order the stored survey lists them; a repeated key
        // keeps its first position but takes the last value.
        this.columns = new LinkedHashMap<String, String>();

        for (RealmColumn column : survey.getColumns()) {
            this.columns.put(column.getKey(), column.getValue());
        }

        this.variablesChoiceLabels = survey.getVariablesChoiceLabels();
        this.displayMyQuotasOnly = survey.isDisplayMyQuotasOnly();
    }

    public long id;
    public String name;
    public String title;
    public String description;
    public String defaultLanguage;

    public boolean active;
    public boolean downloaded;
    public boolean allMediaDownloaded = false;
    public int version;
    public double objective;
    public double frequency;
    public double userObjective;
    public double userFrequency;
    public int completedCount;
    public int respondentsCount;
    public Date receivedDate;
    public boolean canCreateCases;
    public ClosedStrataRule closedStrataRule;
    public AllowSaveAndContinue allowSaveAndContinue;
    public boolean completed; //this will always be updated when the SurveyVM is created

    public Map<String, String> columns;
    public Map<String, RealmVariableChoicesLabels> variablesChoiceLabels;
    public boolean displayMyQuotasOnly;

    /**
     * True only when both the survey file and its translation file exist locally; either one
     * missing gives false.
     */
    public boolean isAvailable(Context context) {
        File surveyFile = SurveyFactory.getSurveyFile(context, id);
        File translationFile = SurveyFactory.getTranslationFile(context, id);

        return surveyFile.exists()
                && translationFile.exists();
    }

    /**
     * Returns the copied flag; the context is not used.
     */
    public boolean canCreateCases(Context context) {
        return canCreateCases;
    }

    /**
     * Looks up the quota found with 0 and this survey id. With no such quota the survey is open;
     * otherwise a status or user status equal to the Closed ordinal closes it. Statuses are
     * compared as ordinals, so reordering QuotaStatus changes this result.
     */
    public boolean isClosed(Context context) {
        QuotaFacade f = new QuotaFacade(context);
        try {
            RealmQuota q = f.find(0, id);

            if (q == null) {
                return false;
            }

            return (q.getStatus() == QuotaStatus.Closed.ordinal()
                    || q.getUserStatus() == QuotaStatus.Closed.ordinal());
        } finally {
            f.close();
        }
    }

    /**
     * Only AllowInterviewsWithWarning warns and only BlockAllowInterviews shows the survey as
     * closed; any other rule gives false from both methods.
     */
    public boolean shouldShowWarning(){
        return closedStrataRule == ClosedStrataRule.AllowInterviewsWithWarning;
    }

    public boolean shouldShowClosed(){
        return closedStrataRule == ClosedStrataRule.BlockAllowInterviews;
    }

    /**
     * True when no sync time is stored (0), or when the survey was received within one minute
     * either side of the last sync: received 30 seconds after it gives true, 90 seconds gives
     * false.
     */
    public boolean isNewlySynced(Context context) {

        long lastSync = LanrolorSettings.SYNCTIME.getLong(context);

        return lastSync == 0 || (Math.abs(receivedDate.getTime() - lastSync) < 60 * 1000);
    }

    /**
     * Counts all respondents and completed ones first, closing that facade before opening the
     * survey facade, then stores both counts in one update. View models that already exist keep
     * their old counts.
     */
    public static void updateRespondentsCount(Context context, long surveyId) {
        RespondentFacade rf = new RespondentFacade(context);

        int total;
        int completed;

        try {
            total = rf.findAll(surveyId).size();
            completed = rf.findAllCompleted(surveyId).size();
        } finally {
            rf.close();
        }

        SurveyFacade f = new SurveyFacade(context);
        try {
            f.update(surveyId, new UpdateOperation<RealmSurvey>() {
                @Override
                public void update(RealmSurvey survey, Realm realm) {
                    survey.setCompletedCount(completed);
                    survey.setRespondentsCount(total);
                }
            });
        } finally {
            f.close();
        }
    }

    /**
     * Keeps the input order; an empty list gives an empty list.
     */
    public static List<SurveyVM> listFromSurveys(List<RealmSurvey> surveys) {

        List<SurveyVM> vms = new ArrayList<SurveyVM>(surveys.size());

        for (RealmSurvey s : surveys) {
            vms.add(new SurveyVM(s));
        }

        return vms;
    }

    public List<QuotaVM> getQuotas(Context context) {
        QuotaFacade q = new QuotaFacade(context);
        try {
            return QuotaVM.listFromQuotas(q.findAll(this.id));
        } finally {
            q.close();
        }
    }

    /**
     * A quota found with 0 and this survey id that has a positive objective or user objective is
     * enough; otherwise the facade's own hasQuotas check decides.
     */
    public boolean hasQuotas(Context context) {
        QuotaFacade q = new QuotaFacade(context);
        try {

            RealmQuota overallQuota = q.find(0, id);
            if (overallQuota != null && (overallQuota.getObjective() > 0 || overallQuota.getUserObjective() > 0)) {
                return true;
            }

            return q.hasQuotas(id);
        } finally {
            q.close();
        }
    }

    public List<RespondentVM> getRespondents(Context context) {
        RespondentFacade rf = new RespondentFacade(context);
        try {
            return RespondentVM.listFromRespondents(rf.findAll(this.id));
        } finally {
            rf.close();
        }
    }

    /**
     * Splits values on commas and maps each part to its English label for the column, joining the
     * labels with a comma and a space, so "1,2" gives the label of 1, a comma, then the label of
     * 2. Without a label map the input comes back unchanged.
     */
    public String getColumnVariableChoiceLabel(String columnName, String values) {
        if (this.variablesChoiceLabels == null) {
            return values;
        }

        String[] valueParts = values.split(",");

        String label = "";
        for (String value : valueParts) {
            if (this.variablesChoiceLabels.containsKey(columnName)) {
                label = String.format("%s%s%s", label, label.length() > 0 ? ", " : "",
                        this.variablesChoiceLabels.get(columnName).get(value, "en"));
            }
        }
        // An empty result, which happens when the column has no labels, falls back to the raw
        // values.
        return label.length() == 0 ? values : label;
    }
}
