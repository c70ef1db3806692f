/*
 * Copies a server quota into its stored RealmQuota. This covers the stratum, condition, compiled
 * logic and label, and both the overall and the user status, objective and frequency. Status
 * strings are turned into QuotaStatus ordinals, and the variable names are rebuilt as new
 * RealmString objects.
 */
package com.lanrolor.models.dto;

import com.lanrolor.models.enums.QuotaStatus;
import com.lanrolor.models.facades.operations.UpdateOperation;
import com.lanrolor.models.realm.RealmQuota;
import com.lanrolor.models.realm.RealmString;
import com.lanrolor.utils.EnumUtils;

import io.realm.Realm;

import java.util.List;

public class QuotaDTO implements UpdateOperation<RealmQuota> {
    public long id;
    public int stratumId;
    public List<String> variables;
    public String criterion;
    public String compiledLogic;
    public String label;
    public String status;
    public double objective;
    public double frequency;
    public String userStatus;
    public double userObjective;
    public double userFrequency;

    public void update(RealmQuota resultQuota, Realm realm) {
        resultQuota.setStratumId(stratumId);
        resultQuota.setCondition(criterion);
        resultQuota.setCompiledLogic(compiledLogic);
        // Clearing first makes a repeated update replace the variables instead of appending to
        // them. A null list leaves the stored list empty.
        resultQuota.getVariables().clear();
        if (variables != null) {
            for (String variableName : variables) {
                // Realm's createObject needs an open write transaction, so update must run inside
                // one.
                RealmString variable = realm.createObject(RealmString.class);
                variable.setString(variableName);
                resultQuota.getVariables().add(variable);
            }
        }
        resultQuota.setDescription(label);
        // The stored status is the enum ordinal, so reordering the QuotaStatus constants would
        // change what existing rows mean.
        resultQuota.setStatus(EnumUtils.tryValueOf(QuotaStatus.class, status).ordinal());
        resultQuota.setObjective(objective);
        resultQuota.setFrequency(frequency);

        resultQuota.setUserStatus(EnumUtils.tryValueOf(QuotaStatus.class, userStatus).ordinal());
        resultQuota.setUserObjective(userObjective);
        resultQuota.setUserFrequency(userFrequency);
    }
}
