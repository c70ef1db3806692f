/*
 * Quota view model copied from its Realm record. Statuses are mapped from stored ordinals, and the
 * remaining count is derived from the global and per-user objective and frequency.
 */
package com.lanrolor.models.viewmodels;

import com.lanrolor.models.enums.QuotaStatus;
import com.lanrolor.models.realm.RealmQuota;
import com.lanrolor.models.realm.RealmString;

import java.util.ArrayList;
import java.util.List;

public class QuotaVM {
    public long id;
    public int stratumId;
    public String condition;
    public String compiledLogic;
    public String description;
    public List<String> variables;
    public double objective;
    public QuotaStatus status;
    public double frequency;
    public double userObjective;
    public double userFrequency;
    public QuotaStatus userStatus;
    public double todo;

    public QuotaVM(RealmQuota quota) {
        this.id = quota.getId();
        this.stratumId = quota.getStratumId();
        this.condition = quota.getCondition();
        this.compiledLogic = quota.getCompiledLogic();
        this.description = quota.getDescription();
        this.variables = new ArrayList<>();
        for (RealmString variableName : quota.getVariables()) {
            variables.add(variableName.getString());
        }
        // Statuses are stored as ordinals into QuotaStatus.values().
        this.status = QuotaStatus.values()[quota.getStatus()];
        this.userStatus = QuotaStatus.values()[quota.getUserStatus()];
        this.objective = quota.getObjective();
        this.frequency = quota.getFrequency();
        this.userObjective = quota.getUserObjective();
        this.userFrequency = quota.getUserFrequency();

        // Each remaining count is clamped at zero once the frequency reaches or passes the
        // objective.
        double globalQuotaTodo = objective > frequency ? objective - frequency : 0;
        double userQuotaTodo = userObjective > userFrequency ? userObjective - userFrequency : 0;

        this.todo = 0;
        if(objective > 0 && (userObjective  == 0 || globalQuotaTodo <= userQuotaTodo)) {
            this.todo = globalQuotaTodo;
        }

        if(userObjective > 0 && (objective  == 0 || userQuotaTodo < globalQuotaTodo)) {
            this.todo = userQuotaTodo;
        }
    }

    /**
     * A stratum id of 0 marks the global quota.
     */
    public boolean isGlobal() {
        return this.stratumId == 0;
    }

    /**
     * The quota counts as closed when either the global or the user status is Closed.
     */
    public boolean isClosed() {
        return this.status == QuotaStatus.Closed || this.userStatus == QuotaStatus.Closed;
    }

    public static List<QuotaVM> listFromQuotas(List<RealmQuota> quotas) {
        List<QuotaVM> vmList = new ArrayList<>(quotas.size());
        for (RealmQuota quota : quotas) {
            vmList.add(new QuotaVM(quota));
        }
        return vmList;
    }
}
