/*
 * Bundles one interview for transfer: ids, disposition code, call duration, contact details,
 * appointment, location, device, first and last answered questions, answers, time zone and
 * language.
 */
package com.lanrolor.models.dto;

import java.util.Date;

public class InterviewModelDTO {
    public Long id;
    public String offlineUUID;
    public int dispositionCode;
    public long callDuration;
    public Date interviewDateTime;
    public String phone;
    public String email;
    public Date appointment;
    public LocationDTO location;
    public DeviceDTO device;
    public String firstAnsweredQuestion;
    public String lastAnsweredQuestion;
    public AnswerDTO[] answers;
    public String timeZone;
    public String language;
}
