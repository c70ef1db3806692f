/*
 * Persists one survey as a Realm object: mostly plain properties, plus three values Realm cannot
 * hold directly, which are kept in raw fields. Two enums are stored as ordinal ints and a map of
 * choice labels is stored as a JSON string. The typed getters and setters convert to and from
 * those raw fields on every call, so the raw fields are the only stored state. Columns are a list
 * of key/value RealmColumn objects that can also be read and replaced as a map. Replacing them
 * through setColumnMap needs the owning Realm and an open write transaction.
 */
package com.lanrolor.models.realm;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.lanrolor.json.GsonFactory;
import com.lanrolor.models.enums.AllowSaveAndContinue;
import com.lanrolor.models.enums.ClosedStrataRule;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RealmSurvey extends RealmObject {
    /**
     * Realm keeps id unique across stored surveys, so it identifies one survey for lookups and
     * updates.
     */
    @PrimaryKey
    private long id;
    private String name;
    private String title;
    private String description;
    private boolean active;
    private boolean synchronizedWithServer;
    private boolean allMediaDownloaded;
    private int version;
    private int completedCount;
    private Date receivedDate;
    private boolean downloaded;
    private double objective;
    private int respondentsCount;
    private boolean canCreateCases;
    // enum stored by ordinal
    @SerializedName("allowSaveAndContinue")
    private int allowSaveAndContinueRaw;
    @Ignore
    private transient AllowSaveAndContinue allowSaveAndContinue;
    // map stored as JSON
    @SerializedName("variablesChoiceLabels")
    private String variablesChoiceLabelsRaw;
    @Ignore
    private transient Map<String, RealmVariableChoicesLabels> variablesChoiceLabels;
    private double frequency;
    private double userObjective;
    private double userFrequency;
    private String defaultLanguage;
    // enum stored by ordinal
    @SerializedName("closedStrataRule")
    private int closedStrataRuleRaw;
    @Ignore
    private transient ClosedStrataRule closedStrataRule;
    private RealmList<RealmColumn> columns;
    private boolean displayMyQuotasOnly;
    /**
     * Boxed Integer so a missing retention can be stored as null, unlike the primitive counts and
     * flags above, which default to 0 or false.
     */
    private Integer respondentRetention;

    public RealmSurvey() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isSynchronizedWithServer() {
        return synchronizedWithServer;
    }

    public void setSynchronizedWithServer(boolean synchronizedWithServer) {
        this.synchronizedWithServer = synchronizedWithServer;
    }

    public boolean isAllMediaDownloaded() {
        return allMediaDownloaded;
    }

    public void setAllMediaDownloaded(boolean allMediaDownloaded) {
        this.allMediaDownloaded = allMediaDownloaded;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getCompletedCount() {
        return completedCount;
    }

    public void setCompletedCount(int completedCount) {
        this.completedCount = completedCount;
    }

    public Date getReceivedDate() {
        return receivedDate;
    }

    public void setReceivedDate(Date receivedDate) {
        this.receivedDate = receivedDate;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public double getObjective() {
        return objective;
    }

    public void setObjective(double objective) {
        this.objective = objective;
    }

    public int getRespondentsCount() {
        return respondentsCount;
    }

    public void setRespondentsCount(int respondentsCount) {
        this.respondentsCount = respondentsCount;
    }

    public boolean isCanCreateCases() {
        return canCreateCases;
    }

    public void setCanCreateCases(boolean canCreateCases) {
        this.canCreateCases = canCreateCases;
    }

    public int getAllowSaveAndContinueRaw() {
        return allowSaveAndContinueRaw;
    }

    public void setAllowSaveAndContinueRaw(int allowSaveAndContinueRaw) {
        this.allowSaveAndContinueRaw = allowSaveAndContinueRaw;
    }

    /**
     * Indexes the enum's values() by the stored ordinal, so raw 1 gives the second constant. A raw
     * value outside 0 to values().length-1 throws ArrayIndexOutOfBoundsException, and reordering
     * the enum's constants changes what already stored surveys mean.
     */
    public AllowSaveAndContinue getAllowSaveAndContinue() {
        return AllowSaveAndContinue.values()[getAllowSaveAndContinueRaw()];
    }

    /**
     * A null argument is ignored and the previous raw value is kept, so this cannot clear the
     * setting. A survey never given a value keeps raw 0, which reads back as the first constant.
     */
    public void setAllowSaveAndContinue(AllowSaveAndContinue allowSaveAndContinue) {
        if (allowSaveAndContinue == null)
            return;
        setAllowSaveAndContinueRaw(allowSaveAndContinue.ordinal());
    }

    /**
     * Parses the JSON string on each call, using an anonymous TypeToken subclass so Gson keeps the
     * generic key and value types that erasure would hide. Each call returns a newly parsed map,
     * so editing it changes nothing stored until it is passed to setVariablesChoiceLabels. A null
     * raw string gives a null map.
     */
    public Map<String, RealmVariableChoicesLabels> getVariablesChoiceLabels() {
        Type typeToken = new TypeToken<Map<String, RealmVariableChoicesLabels>>() {
        }.getType();
        return GsonFactory.create().fromJson(getVariablesChoiceLabelsRaw(), typeToken);
    }

    /**
     * Serialises the whole map and overwrites the raw string, so any entry left out of the map
     * passed in is gone from storage afterwards.
     */
    public void setVariablesChoiceLabels(Map<String, RealmVariableChoicesLabels> variablesChoiceLabels) {
        Type typeToken = new TypeToken<Map<String, RealmVariableChoicesLabels>>() {
        }.getType();
        setVariablesChoiceLabelsRaw(GsonFactory.create().toJson(variablesChoiceLabels, typeToken));
    }

    public String getVariablesChoiceLabelsRaw() {
        return variablesChoiceLabelsRaw;
    }

    public void setVariablesChoiceLabelsRaw(String variablesChoiceLabelsRaw) {
        this.variablesChoiceLabelsRaw = variablesChoiceLabelsRaw;
    }

    public double getFrequency() {
        return frequency;
    }

    public void setFrequency(double frequency) {
        this.frequency = frequency;
    }

    public double getUserObjective() {
        return userObjective;
    }

    public void setUserObjective(double userObjective) {
        this.userObjective = userObjective;
    }

    public double getUserFrequency() {
        return userFrequency;
    }

    public void setUserFrequency(double userFrequency) {
        this.userFrequency = userFrequency;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public void setDefaultLanguage(String defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }

    public int getClosedStrataRuleRaw() {
        return closedStrataRuleRaw;
    }

    public void setClosedStrataRuleRaw(int closedStrataRuleRaw) {
        this.closedStrataRuleRaw = closedStrataRuleRaw;
    }

    /**
     * Uses the same ordinal lookup and the same valid range for the raw int as
     * getAllowSaveAndContinue.
     */
    public ClosedStrataRule getClosedStrataRule() {
        return ClosedStrataRule.values()[getClosedStrataRuleRaw()];
    }

    /**
     * Unlike setAllowSaveAndContinue there is no null check here, so the argument must be
     * non-null, because its ordinal is read directly.
     */
    public void setClosedStrataRule(ClosedStrataRule closedStrataRule) {
        setClosedStrataRuleRaw(closedStrataRule.ordinal());
    }

    public RealmList<RealmColumn> getColumns() {
        return columns;
    }

    public void setColumns(RealmList<RealmColumn> columns) {
        this.columns = columns;
    }

    /**
     * Builds a new HashMap from the column list on each call, and the list order is not kept. If
     * two columns share a key the later one wins, e.g. ("a","1") then ("a","2") gives {"a"="2"}.
     * The column list must be non-null.
     */
    public Map<String, String> getColumnMap() {
        Map<String, String> result = new HashMap<>();
        for (RealmColumn column : getColumns()) {
            result.put(column.getKey(), column.getValue());
        }
        return result;
    }

    public void setColumnMap(Realm realm, Map<String, String> columnsMap) {
        // Every old column is deleted and the list emptied before the new entries are added.
        // This must run in a Realm write transaction.
        getColumns().deleteAllFromRealm();

        // Each entry becomes a new Realm-managed RealmColumn appended to the emptied list, so
        // afterwards the list holds one column per map entry, in columnsMap's iteration order.
        for (Map.Entry<String, String> newColumn : columnsMap.entrySet()) {
            RealmColumn realmColumn = realm.createObject(RealmColumn.class);
            realmColumn.setKey(newColumn.getKey());
            realmColumn.setValue(newColumn.getValue());
            getColumns().add(realmColumn);
        }
    }

    public boolean isDisplayMyQuotasOnly() {
        return displayMyQuotasOnly;
    }

    public void setDisplayMyQuotasOnly(boolean displayMyQuotasOnly) {
        this.displayMyQuotasOnly = displayMyQuotasOnly;
    }

    public Integer getRespondentRetention() {
        return respondentRetention;
    }

    public void setRespondentRetention(Integer respondentRetention) {
        this.respondentRetention = respondentRetention;
    }
}
