/*
 * Applies a server survey to its stored RealmSurvey. Name, description, retention and the quota
 * display flag are always copied. When the questionnaire version has changed, or the survey has no
 * received date yet, the survey is marked for a fresh download with a new received date. Column
 * choice labels are rebuilt from respondentColumnsDetails.
 */
package com.lanrolor.models.dto;

import com.lanrolor.models.facades.operations.UpdateOperation;
import com.lanrolor.models.realm.RealmSurvey;
import com.lanrolor.models.realm.RealmVariableChoicesLabels;

import io.realm.Realm;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SurveyDTO implements UpdateOperation<RealmSurvey> {

    public int id;
    public String name;
    public String description;
    public Integer respondentRetention;
    public boolean displayMyQuotasOnly;
    public RespondentColumnsDetailsDTO[] respondentColumnsDetails;
    public int questionnaireVersion;

    public void update(RealmSurvey sur, Realm realm) {
        // The version is compared before any setter runs, because setVersion below overwrites the
        // stored version.
        boolean downloadQnr = (questionnaireVersion != sur.getVersion());

        sur.setName(name);
        sur.setDescription(description);
        sur.setRespondentRetention(respondentRetention);
        sur.setDisplayMyQuotasOnly(displayMyQuotasOnly);

        // For example, a stored version of 3 and an incoming 4 resets the download flags and
        // stores 4. Equal versions with a received date change nothing here.
        if (downloadQnr || sur.getReceivedDate() == null) {
            sur.setDownloaded(false);
            sur.setReceivedDate(new Date());
            sur.setAllMediaDownloaded(false);
            sur.setVersion(questionnaireVersion);
        }

        // A null or empty array leaves the stored labels as they are. Otherwise the whole map is
        // replaced, keyed by variable name.
        if (respondentColumnsDetails != null && respondentColumnsDetails.length > 0) {
            Map<String, RealmVariableChoicesLabels> realmVariablesChoiceLabels = new HashMap<>();
            for (RespondentColumnsDetailsDTO variableChoicesLabels : respondentColumnsDetails) {
                RealmVariableChoicesLabels realmVariableChoicesLabels = new RealmVariableChoicesLabels(variableChoicesLabels.variableName);
                realmVariableChoicesLabels.fillFromHashMap(variableChoicesLabels.toHashMap());
                realmVariablesChoiceLabels.put(variableChoicesLabels.variableName, realmVariableChoicesLabels);
            }
            sur.setVariablesChoiceLabels(realmVariablesChoiceLabels);
        }
    }
}
