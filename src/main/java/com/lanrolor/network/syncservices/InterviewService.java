package com.lanrolor.network.syncservices;

import android.content.Context;

import com.lanrolor.json.GsonFactory;
import com.lanrolor.logging.FLog;
import com.lanrolor.models.dto.DeviceDTO;
import com.lanrolor.models.dto.InterviewModelDTO;
import com.lanrolor.models.dto.LocationDTO;
import com.lanrolor.models.dto.RespondentDTO;
import com.lanrolor.models.enums.RespondentDeletionReason;
import com.lanrolor.models.enums.SyncEventType;
import com.lanrolor.models.facades.AudioFileFacade;
import com.lanrolor.models.facades.RespondentFacade;
import com.lanrolor.models.facades.RespondentFileFacade;
import com.lanrolor.models.facades.SurveyFacade;
import com.lanrolor.models.facades.SyncEventLogger;
import com.lanrolor.models.realm.RealmRespondent;
import com.lanrolor.models.realm.RealmSurvey;
import com.lanrolor.models.viewmodels.RespondentVM;
import com.lanrolor.network.RestClient;
import com.lanrolor.network.SyncParams;
import com.lanrolor.surveyengine.SurveyEngine;
import com.lanrolor.utils.DeferredFactory;
import com.lanrolor.utils.HttpUtils;
import com.lanrolor.utils.Promises;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;

/**
 * Service responsible for synchronizing interview data with the backend API.
 * Handles both creating new records (POST) and updating existing ones (PUT).
 */
public class InterviewService implements SyncService {
    private static final String TAG = "InterviewService";
    /**
     * deletedOnly changes which respondents are gathered and where sendInterview takes the survey
     * ID from: the respondent's stored survey ID, not the linked survey object.
     */
    private boolean deletedOnly = false;

    /**
     * Default constructor that processes all non-deleted interviews.
     */
    public InterviewService() {
    }

    /**
     * Constructor with option to process only deleted interviews.
     *
     * @param deletedOnly If true, only processes interviews marked for deletion
     */
    public InterviewService(boolean deletedOnly) {
        this.deletedOnly = deletedOnly;
    }

    /**
     * Sends all interviews that need synchronization to the backend API.
     * Filters by surveyId if specified in params.
     *
     * @param context The context
     * @param params  Sync parameters including optional surveyId filter
     * @return Promise that resolves when all interviews are synchronized
     */
    public Promise sendInterviews(Context context, SyncParams params) {
        // IDs are copied out so the facade can close before any request starts. Each sendInterview
        // call opens its own facades.
        final List<Long> ids = new ArrayList<>();

        // Get list of respondent IDs to synchronize
        try (RespondentFacade facade = new RespondentFacade(context)) {
            for (RealmRespondent respondent : deletedOnly ? facade.findAllDeletedToSynchronize() : findAllToSynchronize(params.surveyId, facade)) {
                ids.add(respondent.getId());
            }
        }

        final List<Promise> promises = new ArrayList<>();
        for (Long id : ids) {
            // All requests are started together, without waiting on one another. Their combined
            // promise is handed to SyncEventLogger.
            promises.add(this.sendInterview(context, id, params));
        }
        return SyncEventLogger.promise(context, SyncEventType.Interview, Promises.and(promises));
    }

    private List<RealmRespondent> findAllToSynchronize(long surveyId, RespondentFacade facade) {
        // A surveyId of 0 or less means no filter, so pending respondents of every survey are
        // gathered.
        return surveyId > 0 ? facade.findAllToSynchronize(surveyId) : facade.findAllToSynchronize();
    }

    /**
     * Creates an InterviewModelDTO from a respondent record for API transmission.
     * Extracts all relevant data from the respondent and their answers.
     *
     * @param context      The context for database access
     * @param respondentId ID of the respondent to convert
     * @return InterviewModelDTO containing all interview data
     */
    private InterviewModelDTO createInterview(Context context, long respondentId) {
        InterviewModelDTO interview = null;

        // Load the respondent record from the database
        RespondentFacade facade = new RespondentFacade(context);
        try {
            RealmRespondent respondent = facade.find(respondentId);
            interview = new InterviewModelDTO();
            interview.id = respondent.getRespondentId();
            // 0 is mapped to null so the DTO carries no server ID. sendInterview then treats the
            // record as new.
            if (interview.id == 0) {
                interview.id = null;
            }

            // Copy respondent metadata
            interview.email = respondent.getEmail();
            interview.phone = respondent.getPhone();
            interview.timeZone = respondent.getTimeZone();
            interview.language = respondent.getLanguage();
            // Location is sent only when both coordinates are numbers. A NaN in either one leaves
            // location null.
            if (!Double.valueOf(respondent.getLatitude()).isNaN() && !Double.valueOf(respondent.getLongitude()).isNaN()) {
                interview.location = new LocationDTO(respondent.getLatitude(), respondent.getLongitude());
            }
            interview.appointment = respondent.getAppointmentDate();

            // Convert saved answers to DTO format
            interview.answers = new RespondentVM(respondent).getSavedAnswers(context, true);

            // Add device information
            interview.device = DeviceDTO.getCurrent();

            // Copy interview tracking data
            interview.dispositionCode = respondent.getDispositionCode().ordinal();
            interview.firstAnsweredQuestion = respondent.getFirstAnsweredQuestion();
            interview.lastAnsweredQuestion = respondent.getLastAnsweredQuestion();
            interview.interviewDateTime = respondent.getInterviewStartDate();
            interview.callDuration = respondent.getInterviewDuration();

            // Identifier used for offline tracking
            interview.offlineUUID = respondent.getUuid();
        } finally {
            facade.close();
        }

        return interview;
    }

    /**
     * Sends a single interview to the backend API for synchronization.
     * Uses POST for new records and PUT for updates.
     *
     * @param context      The context
     * @param respondentId ID of the respondent to synchronize
     * @param params       Sync parameters including password if needed
     * @return Promise that resolves when the interview is synchronized
     */
    public Promise sendInterview(final Context context, final long respondentId, SyncParams params) {
        // Skip if this is the current respondent being actively interviewed
        if (respondentId == SurveyEngine.currentRespondentId) {
            return DeferredFactory.createResolved(null);
        }

        final Deferred<Object, Exception, Object> deferred = DeferredFactory.createBackground();
        // createInterview opens and closes its own facade, so the DTO is complete before this
        // method's facade is opened.
        InterviewModelDTO interview = createInterview(context, respondentId);

        final RespondentFacade facade = new RespondentFacade(context);
        try {
            final RealmRespondent respondent = facade.find(respondentId);
            long surveyId = -1;
            boolean createCases = true;
            final RealmSurvey survey = respondent.getSurvey();

            // Determine survey ID and case creation permission
            if (this.deletedOnly) {
                // In deletedOnly mode the stored survey ID is used even when the survey object is
                // gone, and createCases stays true.
                surveyId = respondent.getSurveyId();
            } else if (survey != null) {
                surveyId = survey.getId();
                createCases = survey.isCanCreateCases();
            } else {
                // A respondent with no linked survey is skipped outside deletedOnly mode, and no
                // request is made.
                return DeferredFactory.createResolved(null);
            }

            // Build REST request
            RestClient.Builder request = RestClient.getDefault(context).builder().action("offline/respondent/answer").addPathSegment(surveyId).addParameter("_vmoId", respondentId).addParameter("_respId", interview.id);
            if (params.forceCreatePassword != null) {
                request.addParameter("forceCreatePassword", params.forceCreatePassword);
            }

            // Use POST for new records, PUT for updates
            String method = "POST";
            // PUT is used whenever the survey forbids creating cases, even with no server ID. POST
            // is used only for a new record in a survey that allows it.
            if (!createCases || !(interview.id == null || interview.id == 0)) {
                method = "PUT";
            }

            // This is an effectively-final copy so the callback can use it.
            final long surveyIdToFind = surveyId;

            // Send request and handle response
            request.method(method, interview).then(response -> {
                // The callback runs after the outer facade has been closed in finally. It opens
                // its own facades and closes all three in its own finally.
                final RespondentFacade facade2 = new RespondentFacade(context);
                final RespondentFileFacade fileFacade = new RespondentFileFacade(context);
                final AudioFileFacade audioFacade = new AudioFileFacade(context);
                try {
                    if (response.code() == 404) {
                        // Handle respondent not available
                        if (response.message().toLowerCase().contains("respondent")) {
                            // Mark as synchronized
                            facade2.update(respondentId, (respondent1, realm) -> respondent1.setSyncDate(new Date()));

                            // Safe delete respondent
                            facade2.safeDelete(respondentId, RespondentDeletionReason.RespondentNotAvailable);
                        }
                        response.body().close();
                        FLog.e("Sync Error: ", response.message());
                        // On this path the deferred is resolved, with the exception as its value,
                        // not rejected.
                        deferred.resolve(new Exception("HTTP " + response.message()));
                    } else if (response.code() == 200 || response.code() == 201) {
                        // Success - parse response
                        final ResponseBody body = response.body();
                        // A response body can be read only once, so it is read into a string
                        // before parsing.
                        String json = body.string();
                        body.close();
                        RespondentDTO respondentDTO = GsonFactory.create().fromJson(json, RespondentDTO.class);
                        if (interview.id == null) {
                            FLog.d(TAG, "Synchronized respondent id: " + respondentDTO.id + " (internal id " + respondentId + ")");
                        }
                        // A record the server gives to another user keeps only the server ID and
                        // is flagged for deletion. Its files are not re-linked and no sync date is
                        // set.
                        if (!respondentDTO.isCurrentUser(context)) {
                            // Respondent belongs to another user
                            facade2.update(respondentId, (respondent1, realm) -> {
                                respondent1.setRespondentId(respondentDTO.id);
                                // Mark for deletion after sync
                                respondent1.setDeleteAfterSync(true);
                            });
                        } else {
                            // Associate offline files with server-assigned IDs
                            fileFacade.associateRespondentIds(respondentDTO.id, respondentId, surveyIdToFind);
                            audioFacade.associateRespondentIds(respondentDTO.id, respondentId, surveyIdToFind);

                            // Update sync date and clear deletion marker
                            facade2.update(respondentId, (respondent1, realm) -> {
                                respondent1.setSyncDate(new Date());
                                // survey was captured before the request. When it is null
                                // (deletedOnly mode), the deleted date is cleared only if the
                                // survey exists locally.
                                if (survey != null) {
                                    // Survey is still available locally
                                    respondent1.setDeletedDate(null);
                                } else {
                                    try (SurveyFacade surveyFacade = new SurveyFacade(context)) {
                                        if (surveyFacade.find(surveyIdToFind) != null) {
                                            // Clear deleted date for active surveys
                                            respondent1.setDeletedDate(null);
                                        }
                                    }
                                }
                            });

                            // Update respondent with server-provided data
                            facade2.update(respondentId, respondentDTO);
                        }

                        deferred.resolve(null);
                    } else {
                        // Handle other errors
                        FLog.e("Sync Error: ", response.message());
                        response.body().close();
                        deferred.reject(HttpUtils.generateException(response));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    deferred.reject(e);
                } finally {
                    // Clean up resources
                    facade2.close();
                    fileFacade.close();
                    audioFacade.close();
                }
            }, e -> deferred.reject(e));
        } finally {
            facade.close();
        }

        // This is returned before the response arrives. The callback settles it later.
        return deferred;
    }

    /**
     * Implements the SyncService interface method.
     * Delegates to sendInterviews to process all interviews that need synchronization.
     *
     * @param context The context
     * @param params  Sync parameters
     * @return Promise that resolves when synchronization is complete
     */
    @Override
    public Promise getSyncPromise(Context context, SyncParams params) {
        return this.sendInterviews(context, params);
    }
}
