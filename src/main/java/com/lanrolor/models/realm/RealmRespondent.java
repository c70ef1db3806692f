/*
 * Persists one survey respondent as a Realm object and also serves as its Gson mapping.
 * Enum-valued fields are stored as int ordinals, with the enum getters and setters converting
 * through values() and ordinal(), and the @SerializedName fields tie the JSON keys to those raw
 * ints. Key-value columns and per-block matrix numbers are held as child Realm lists, which the
 * map helpers flatten into plain maps and rebuild from them. The rebuilding helpers create Realm
 * objects, so they must run inside a write transaction on the Realm they are given.
 */
package com.lanrolor.models.realm;

import com.google.gson.annotations.SerializedName;
import com.lanrolor.models.enums.DispositionCode;
import com.lanrolor.models.enums.InterviewStatus;
import com.lanrolor.models.enums.RespondentDeletionReason;
import com.lanrolor.models.enums.RespondentLocation;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RealmRespondent extends RealmObject {

    /**
     * Realm primary key, which is a separate value from respondentId below.
     */
    @PrimaryKey
    private long id;
    /**
     * Kept alongside the survey link: setSurvey copies the linked survey's id here, while
     * setSurveyId changes only this number and leaves the link as it is.
     */
    private long surveyId;
    private double latitude;
    private double longitude;
    private int progress;

    private RealmSurvey survey;

    private String email;
    private Date interviewStartDate;
    private long interviewDuration;
    private Date modifiedDate;
    private Date deletedDate;
    private Date purgeDate;
    private Date syncDate;

    private long respondentId;

    private String uuid;

    /**
     * Stored as the ordinal of DispositionCode and read and written under the JSON key
     * dispositionCode, so reordering the enum constants changes what stored values mean.
     */
    @SerializedName("dispositionCode")
    private int dispositionCodeRaw;
    private boolean synchronizedWithServer;
    @SerializedName("status")
    private int statusRaw;
    private String firstAnsweredQuestion;
    private String lastAnsweredQuestion;
    /**
     * Boxed so that a respondent with no deletion reason holds null rather than ordinal 0, which
     * would name the first enum constant.
     */
    private Integer deletionReasonRaw;

    @SerializedName("location")
    private int locationRaw;
    private Date appointmentDate;

    private String language;
    private int seed;
    private Date answersDate;
    private String phone;
    private String pin;

    private RealmList<RealmColumn> columns;

    private boolean deleteAfterSync;
    private RealmList<RealmBlockMatrix> blockMatrices;

    private String timeZone;

    public RealmRespondent() {
        //NaN marks an unknown location
        setLatitude(Double.NaN);
        setLongitude(Double.NaN);

        setProgress(0);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public RealmSurvey getSurvey() {
        return survey;
    }

    /**
     * The survey must be non-null, because its id is read at once to keep surveyId in step with
     * the link.
     */
    public void setSurvey(RealmSurvey survey) {
        this.survey = survey;
        setSurveyId(survey.getId());
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Date getInterviewStartDate() {
        return interviewStartDate;
    }

    public void setInterviewStartDate(Date interviewStartDate) {
        this.interviewStartDate = interviewStartDate;
    }

    public long getInterviewDuration() {
        return interviewDuration;
    }

    public void setInterviewDuration(long interviewDuration) {
        this.interviewDuration = interviewDuration;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public long getRespondentId() {
        return respondentId;
    }

    public void setRespondentId(long respondentId) {
        this.respondentId = respondentId;
    }

    @Ignore
    private transient DispositionCode dispositionCode;

    public DispositionCode getDispositionCode() {
        // Uses the raw int as an index into values(), so raw 2 gives the third constant, and a raw
        // value outside the enum's range throws ArrayIndexOutOfBoundsException.
        return DispositionCode.values()[getDispositionCodeRaw()];
    }

    public void setDispositionCode(DispositionCode dispositionCode) {
        // A null code throws NullPointerException from ordinal().
        setDispositionCodeRaw(dispositionCode.ordinal());
    }

    public int getDispositionCodeRaw() {
        return dispositionCodeRaw;
    }

    public void setDispositionCodeRaw(int dispositionCodeRaw) {
        this.dispositionCodeRaw = dispositionCodeRaw;
    }

    public boolean isSynchronizedWithServer() {
        return synchronizedWithServer;
    }

    public void setSynchronizedWithServer(boolean synchronizedWithServer) {
        this.synchronizedWithServer = synchronizedWithServer;
    }


    public int getStatusRaw() {
        return statusRaw;
    }

    public void setStatusRaw(int statusRaw) {
        this.statusRaw = statusRaw;
    }
    @Ignore
    private transient InterviewStatus status;
    /**
     * Same ordinal scheme as the disposition code, applied to InterviewStatus and the JSON key
     * status.
     */
    public InterviewStatus getStatus() {
        return InterviewStatus.values()[getStatusRaw()];
    }

    public void setStatus(InterviewStatus status) {
        setStatusRaw(status.ordinal());
    }

    public String getFirstAnsweredQuestion() {
        return firstAnsweredQuestion;
    }

    public void setFirstAnsweredQuestion(String firstAnsweredQuestion) {
        this.firstAnsweredQuestion = firstAnsweredQuestion;
    }

    public String getLastAnsweredQuestion() {
        return lastAnsweredQuestion;
    }

    public void setLastAnsweredQuestion(String lastAnsweredQuestion) {
        this.lastAnsweredQuestion = lastAnsweredQuestion;
    }

    public int getLocationRaw() {
        return locationRaw;
    }

    public void setLocationRaw(int locationRaw) {
        this.locationRaw = locationRaw;
    }

    @Ignore
    private transient RespondentLocation location;
    public RespondentLocation getLocation() {
        return RespondentLocation.values()[getLocationRaw()];
    }

    /**
     * A null location is ignored and the earlier raw value stays, so getLocation keeps returning
     * the previous location.
     */
    public void setLocation(RespondentLocation location) {
        if (location != null) {
            setLocationRaw(location.ordinal());
        }
    }

    public Date getAppointmentDate() {
        return appointmentDate;
    }

    public void setAppointmentDate(Date appointmentDate) {
        this.appointmentDate = appointmentDate;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public int getSeed() {
        return seed;
    }

    public void setSeed(int seed) {
        this.seed = seed;
    }

    public Date getAnswersDate() {
        return answersDate;
    }

    public void setAnswersDate(Date answersDate) {
        this.answersDate = answersDate;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public RealmList<RealmColumn> getColumns() {
        return columns;
    }

    public void setColumns(RealmList<RealmColumn> columns) {
        this.columns = columns;
    }

    /**
     * Builds a new map on each call, so edits to it do not touch the stored columns; if two
     * columns share a key, the later one in list order wins.
     */
    public Map<String, String> getColumnMap() {
        Map<String, String> columnMap = new HashMap<>();
        for (RealmColumn column : getColumns()) {
            columnMap.put(column.getKey(), column.getValue());
        }
        return columnMap;
    }

    /**
     * Replaces all columns: the existing column objects are deleted from the Realm, not just
     * unlinked, and then a new RealmColumn is created and appended for each map entry. Deleting
     * first matters, because doing it afterwards would also remove the columns just added. This
     * needs an open write transaction on the given realm.
     */
    public void setColumnMap(Realm realm, Map<String, String> columnMap) {
        //Clear columns first
        getColumns().deleteAllFromRealm();

        //Then add the new ones
        for (Map.Entry<String, String> entry : columnMap.entrySet()) {
            RealmColumn column = realm.createObject(RealmColumn.class);
            column.setKey(entry.getKey());
            column.setValue(entry.getValue());
            getColumns().add(column);
        }
    }

    public boolean isDeleteAfterSync() {
        return deleteAfterSync;
    }

    public void setDeleteAfterSync(boolean deleteAfterSync) {
        this.deleteAfterSync = deleteAfterSync;
    }

    public RealmList<RealmBlockMatrix> getBlockMatrices() { return blockMatrices; }

    public void setBlockMatrices(RealmList<RealmBlockMatrix> blockMatrices) {
        this.blockMatrices = blockMatrices;
    }

    /**
     * Flattens the list the same way as getColumnMap, mapping block name to matrix number.
     */
    public Map<String,Integer> getBlockMatrixMap()
    {
        Map<String, Integer> blockMatrixMap = new HashMap<>();
        for (RealmBlockMatrix blockMatrix : getBlockMatrices())
        {
            blockMatrixMap.put(blockMatrix.getBlockName(), blockMatrix.getMatrix());
        }
        return blockMatrixMap;
    }

    /**
     * Works like setColumnMap, except that a null map only clears the existing block matrices; for
     * example, the map {"A"=1} leaves one RealmBlockMatrix named A with matrix 1.
     */
    public void setBlockMatrixMap(Realm realm, Map<String, Integer> blockMatrixMap) {
        //Clear blockMatrices first
        getBlockMatrices().deleteAllFromRealm();

        if (blockMatrixMap != null)
        {
            //Then add the new ones
            for (Map.Entry<String, Integer> entry : blockMatrixMap.entrySet()) {
                RealmBlockMatrix blockMatrix = realm.createObject(RealmBlockMatrix.class);
                blockMatrix.setBlockName(entry.getKey());
                blockMatrix.setMatrix(entry.getValue());
                getBlockMatrices().add(blockMatrix);
            }
        }
    }

    public String getTimeZone()
    {
        return timeZone;
    }

    public void setTimeZone(String timeZone)
    {
        this.timeZone = timeZone;
    }

    public void setDeletedDate(Date date) {deletedDate = date;}

    public Date getDeletedDate() {return deletedDate;}

    public void setPurgeDate(Date purgeDate) {
        this.purgeDate = purgeDate;
    }

    public Date getPurgeDate() {
        return this.purgeDate;
    }

    public void setSurveyId(long surveyId) {
        this.surveyId = surveyId;
    }

    public long getSurveyId() {
        return surveyId;
    }

    public void setDeletionReason(RespondentDeletionReason reason) {
        // A null reason throws from ordinal(); to clear the reason, pass null to
        // setDeletionReasonRaw instead.
        setDeletionReasonRaw(reason.ordinal());
    }

    public RespondentDeletionReason getDeletionReason() {
        // Returns null while no reason is stored; otherwise the stored Integer is unboxed and used
        // as an index into values().
        if (getDeletionReasonRaw() == null) {
            return null;
        }
        return RespondentDeletionReason.values()[getDeletionReasonRaw()];
    }

    public Integer getDeletionReasonRaw() {
        return deletionReasonRaw;
    }

    public void setDeletionReasonRaw(Integer deletionReasonRaw) {
        this.deletionReasonRaw = deletionReasonRaw;
    }

    public void setSyncDate(Date syncDate) {
        this.syncDate = syncDate;
    }

    public Date getSyncDate() {
        return this.syncDate;
    }
}
