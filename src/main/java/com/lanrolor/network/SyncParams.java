/*
 * Holder for a survey id and password; one object is passed to every service in a run.
 */
package com.lanrolor.network;

public class SyncParams {
    public long surveyId;
    public String forceCreatePassword;
}
