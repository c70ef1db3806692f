/*
 * Manages RealmQuota rows through RealmFacade: it links a quota to its RealmSurvey, counts against
 * a quota and looks quotas up by survey and stratum. incrementFrequency changes the overall and
 * per-user counters in one transaction and flips each status between Open and Closed around its
 * objective. When the quota has stratum 0, it also copies the counters onto the survey. Queries
 * reach the survey through the survey.id link field.
 */
package com.lanrolor.models.facades;

import android.content.Context;

import com.lanrolor.models.enums.QuotaStatus;
import com.lanrolor.models.facades.operations.UpdateOperation;
import com.lanrolor.models.realm.RealmQuota;
import com.lanrolor.models.realm.RealmSurvey;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class QuotaFacade extends RealmFacade<RealmQuota> {
    public QuotaFacade(Context context) {
        super(context, RealmQuota.class);
    }

    /**
     * Join RealmQuota to RealmSurvey
     */
    public void setSurveyId(long quotaId, final long surveyId) {
        // If no survey has surveyId, the link is set to null; an unknown quotaId does nothing.
        update(quotaId, new UpdateOperation<RealmQuota>() {
            @Override
            public void update(RealmQuota quota, Realm realm) {
                RealmSurvey survey = realm.where(RealmSurvey.class)
                        .equalTo("id", surveyId)
                        .findFirst();

                quota.setSurvey(survey);
            }
        });
    }

    /**
     * Increment the frequency & user frequency by the given increment and update the statuses
     */
    public void incrementFrequency(long quotaId, final int increment) {
        update(quotaId, new UpdateOperation<RealmQuota>() {
            @Override
            public void update(RealmQuota quota, Realm realm) {
                // Statuses are stored as QuotaStatus ordinals. Example: objective 10, frequency 9
                // and increment 1 give 10, and 10 >= 10 closes the quota; a later increment of -1
                // gives 9 < 10 and reopens it.
                quota.setFrequency(quota.getFrequency() + increment);

                // An objective of 0 or less leaves the status unchanged whatever the count, and an
                // increment of 0 changes no status either.
                if (quota.getObjective() > 0) {
                    if (increment > 0) {
                        if (quota.getFrequency() >= quota.getObjective()) {
                            quota.setStatus(QuotaStatus.Closed.ordinal());
                        }
                    } else if (increment < 0) {
                        if (quota.getFrequency() < quota.getObjective()) {
                            quota.setStatus(QuotaStatus.Open.ordinal());
                        }
                    }
                }

                // The per-user counter follows the same rules against the user objective, apart
                // from the overall status.
                quota.setUserFrequency(quota.getUserFrequency() + increment);

                if (quota.getUserObjective() > 0) {
                    if (increment > 0) {
                        if (quota.getUserFrequency() >= quota.getUserObjective()) {
                            quota.setUserStatus(QuotaStatus.Closed.ordinal());
                        }
                    } else if (increment < 0) {
                        if (quota.getUserFrequency() < quota.getUserObjective()) {
                            quota.setUserStatus(QuotaStatus.Open.ordinal());
                        }
                    }
                }

                // If it's an overall quota, copy the frequencies to the survey as well
                if (quota.getStratumId() == 0) {
                    // Copied after both counters are updated, so the survey receives the new
                    // values.
                    quota.getSurvey().setFrequency(quota.getFrequency());
                    quota.getSurvey().setUserFrequency(quota.getUserFrequency());
                }
            }
        });
    }

    /**
     * Returns the first quota of the survey with this stratum, or null; stratum 0 selects the
     * overall quota that incrementFrequency mirrors onto the survey.
     */
    public RealmQuota find(int stratumId, long surveyId) {
        return realm.where(RealmQuota.class)
                .equalTo("stratumId", stratumId)
                .equalTo("survey.id", surveyId)
                .findFirst();
    }

    public List<RealmQuota> findAll(long surveyId) {
        return realm.where(RealmQuota.class)
                .equalTo("survey.id", surveyId)
                .findAll();
    }

    public List<Long> listIds(long surveyId) {
        // Gives the local ids of the survey's quotas, the stratum 0 quota included.
        List<RealmQuota> quotas = findAll(surveyId);
        List<Long> ids = new ArrayList<>();

        for (RealmQuota quota : quotas) {
            ids.add(quota.getId());
        }

        return ids;
    }

    public boolean hasQuotas(long surveyId) {
        // Stratum 0 is excluded, so a survey with only its overall quota counts as having no
        // quotas.
        long quotaCount = realm.where(RealmQuota.class)
                .notEqualTo("stratumId", 0)
                .equalTo("survey.id", surveyId)
                .count();

        return quotaCount > 0;
    }
}
