/*
 * Realm entity for one quota of a survey. It holds the condition text, the compiled logic, the
 * variables the quota refers to, and two parallel sets of status, objective and frequency: one
 * plain set and one user-prefixed set. Nothing here derives one set from the other or compares
 * frequency with objective; each value is stored exactly as set. Setters on a managed instance
 * need an open write transaction.
 */
package com.lanrolor.models.realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A survey quota; stratumId 0 marks the survey's overall quota. Statuses are QuotaStatus
 * ordinals.
 */
public class RealmQuota extends RealmObject {

    /**
     * Primary key; it must be unique among stored quotas, and Realm rejects an insert that repeats
     * an existing one.
     */
    @PrimaryKey
    private long id;
    private int stratumId;
    private String condition;
    private String compiledLogic;
    private String description;
    /**
     * There is no setter, so the list is changed in place. On a managed quota, Realm returns a
     * live list that is never null. On an instance made with new, this field stays null, since
     * nothing here assigns it.
     */
    private RealmList<RealmString> variables;
    private int status;
    private double objective;
    private double frequency;
    private int userStatus;
    private double userObjective;
    private double userFrequency;

    /**
     * Link to the owning survey; Realm clears it to null if that survey is deleted.
     */
    private RealmSurvey survey;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getStratumId() {
        return stratumId;
    }

    public void setStratumId(int stratumId) {
        this.stratumId = stratumId;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getCompiledLogic() {
        return compiledLogic;
    }

    public void setCompiledLogic(String compiledLogic) {
        this.compiledLogic = compiledLogic;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public RealmList<RealmString> getVariables() {
        return variables;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public double getObjective() {
        return objective;
    }

    public void setObjective(double objective) {
        this.objective = objective;
    }

    public double getFrequency() {
        return frequency;
    }

    public void setFrequency(double frequency) {
        this.frequency = frequency;
    }

    public int getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(int userStatus) {
        this.userStatus = userStatus;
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

    public RealmSurvey getSurvey() {
        return survey;
    }

    public void setSurvey(RealmSurvey survey) {
        this.survey = survey;
    }
}
