/*
 * Checks that GsonFactory writes dates as UTC ISO-8601 strings whatever the default time zone is,
 * and that such a string reads back to the same instant. It also checks that a server date with
 * milliseconds is accepted and that a string which is not a date fails the parse.
 */
package com.lanrolor.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonParseException;
import com.lanrolor.models.dto.InterviewModelDTO;
import com.lanrolor.models.dto.RespondentDTO;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GsonFactoryTest {

    @Test
    public void datesGoOutInUtcAndComeBackTheSame() {
        TimeZone zone = TimeZone.getDefault();
        // New York is five hours behind UTC in January, so the output would show a local 05:00 if
        // the default zone were used.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            InterviewModelDTO interview = new InterviewModelDTO();
            interview.interviewDateTime = new Date(1548928800000L);
            String json = GsonFactory.create().toJson(interview);
            // 1548928800000 ms is 2019-01-31T10:00:00Z, which is the UTC text the output must
            // contain.
            assertTrue(json, json.contains("\"InterviewDateTime\":\"2019-01-31T10:00:00Z\""));
            assertEquals(interview.interviewDateTime, GsonFactory.create().fromJson(json, InterviewModelDTO.class).interviewDateTime);

            // The server's dates may carry milliseconds; a date that is not one fails the parse.
            RespondentDTO respondent = GsonFactory.create().fromJson("{\"ModifiedOn\": \"2019-01-31T10:00:00.123Z\"}", RespondentDTO.class);
            // The assertion holds only if the .123 part is dropped on parse, since the expected
            // date has zero milliseconds.
            assertEquals(interview.interviewDateTime, respondent.modifiedOn);
            try {
                GsonFactory.create().fromJson("{\"ModifiedOn\": \"yesterday\"}", RespondentDTO.class);
                fail();
            } catch (JsonParseException expected) {
            }
        } finally {
            // Puts the default zone back so other tests in the same JVM keep their zone.
            TimeZone.setDefault(zone);
        }
    }
}
