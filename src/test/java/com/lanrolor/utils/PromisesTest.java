/*
 * Exercises the sync services' combined requests through their returned promises. With the server
 * up, a lookup-table sync where one table is missing on the server still resolves and downloads
 * the other table. An interview sync with nothing to send resolves to an empty list. After the
 * server stops, the message sync must reject with the connection error. TestSupport.settle returns
 * the resolved value or the rejection reason, so isResolved and isRejected tell the two apart.
 */
package com.lanrolor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanrolor.TestSupport;
import com.lanrolor.models.facades.LookupTableFacade;
import com.lanrolor.network.SyncParams;
import com.lanrolor.network.syncservices.InterviewService;
import com.lanrolor.network.syncservices.LookupTableService;
import com.lanrolor.network.syncservices.MessageService;

import java.net.ConnectException;
import java.util.Collections;

import org.jdeferred.Promise;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.SurveyServer;

/**
 * Promises.and and Promises.wait as the sync services combine their requests with them.
 */
@RunWith(RobolectricTestRunner.class)
public class PromisesTest {

    @Test
    public void waitSettlesAfterEveryRequestAndAndRejectsWithTheFailure() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SurveyServer server = TestSupport.startServer();
        try {
            assertEquals(Boolean.TRUE, TestSupport.login(context, server, "demo", "demo"));
            // Tables named by questionnaires, as SurveyFileService records them; the server lacks one.
            try (LookupTableFacade tables = new LookupTableFacade(context)) {
                // findOrCreate records both names as tables to download.
                tables.findOrCreate("Missing");
                tables.findOrCreate("Cities");
            }
            Promise lookups = new LookupTableService().getLookupTables(context);
            // settle returns null here. isResolved on the next line shows it was a resolution, not
            // a null rejection reason.
            assertNull(TestSupport.settle(lookups));
            assertTrue(lookups.isResolved());
            try (LookupTableFacade tables = new LookupTableFacade(context)) {
                // Cities is downloaded even though the Missing request failed, so one failed
                // request does not stop the others.
                assertTrue(tables.findWithName("Cities").isDownloaded());
            }

            // No interview to send.
            assertEquals(Collections.emptyList(), TestSupport.settle(new InterviewService().getSyncPromise(context, new SyncParams())));
        } finally {
            server.stop();
        }

        // The server is stopped by now, so the connection is refused and the promise rejects.
        Promise messages = new MessageService().getSyncPromise(context, new SyncParams());
        Object reason = TestSupport.settle(messages);
        assertTrue(messages.isRejected());
        // The reason is also the assertion text, so an unexpected error shows what it was.
        assertTrue(String.valueOf(reason), reason instanceof ConnectException);
    }
}
