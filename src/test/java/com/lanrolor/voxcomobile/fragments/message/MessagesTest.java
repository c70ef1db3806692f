/*
 * Tests the Messages section of the main screen against the SurveyServer. setUp logs in as demo
 * and runs only a MESSAGE sync. Tests create or update messages through LanrolorApi or
 * MessageFacade, sync again, and check both the server's message list and the pages
 * MessagesFragment shows in MainActivity. The helpers work together: openMessages taps the
 * drawer's Messages row, page() finds the pager child whose "type" argument matches, and row()
 * forces a layout so the wanted row has a view holder.
 */
package com.lanrolor.voxcomobile.fragments.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanrolor.LanrolorApi;
import com.lanrolor.TestSupport;
import com.lanrolor.json.GsonFactory;
import com.lanrolor.models.dto.MessageDTO;
import com.lanrolor.models.facades.MessageFacade;
import com.lanrolor.models.viewmodels.ContactVM;
import com.lanrolor.models.viewmodels.MessageVM;
import com.lanrolor.network.SyncManager.SyncType;
import com.lanrolor.voxcomobile.R;
import com.lanrolor.voxcomobile.activities.main.MainActivity;
import com.lanrolor.voxcomobile.activities.message.MessageDetailActivity;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.SurveyServer;

/**
 * The Messages section of the main screen after a MESSAGE sync against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Started before each test and stopped after it.
     */
    private SurveyServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        context = RuntimeEnvironment.getApplication();
        // The login reports success as a Boolean, so it is compared against Boolean.TRUE.
        assertEquals(Boolean.TRUE, TestSupport.login(context, server, "demo", "demo"));
        TestSupport.sync(context, SyncType.MESSAGE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void openingAReceivedMessageShowsItAndSendsItsReadFlag() {
        MainActivity activity = openMessages();
        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.drawer_list);
        // Drawer position 1 is the Messages row. Its badge shows the one unread message from the
        // sync.
        assertEquals("1", ((TextView) drawer.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.badgeCountTextView)).getText().toString());

        RecyclerView list = list(activity, MessagesFragment.MessagesPage.RECEIVED);
        assertEquals(2, list.getAdapter().getItemCount());
        // Tapping the received message asks MainActivity to start MessageDetailActivity with it.
        row(list, 1).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), intent.getComponent().getClassName());
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().get();
        assertEquals("Welcome! Please start with the customer feedback survey.",
                ((TextView) detail.findViewById(R.id.body)).getText().toString());
        // Opening the detail marks the message read on the device.
        assertTrue(LanrolorApi.getUnreadMessages(context).isEmpty());

        TestSupport.sync(context, SyncType.MESSAGE);
        // The next message sync sends the Read flag to the server. Entry 0 is the message the
        // server started with.
        assertTrue(server.getMessages().get(0).get("Read").getAsBoolean());
    }

    @Test
    public void aCreatedMessageIsSentAtTheNextSyncAndShowsOnTheSentPage() {
        LanrolorApi.createMessage(context, newMessage("When do we start?"));
        TestSupport.sync(context, SyncType.MESSAGE);

        List<JsonObject> messages = server.getMessages();
        assertEquals(2, messages.size());
        // Entry 1 is the new message. Its recipient id 2 is the server's one contact, which
        // newMessage takes.
        assertEquals("When do we start?", messages.get(1).get("Body").getAsString());
        assertEquals(2, messages.get(1).getAsJsonArray("Recipients").get(0).getAsJsonObject().get("Id").getAsLong());

        RecyclerView list = list(openMessages(), MessagesFragment.MessagesPage.SENT);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("When do we start?", ((TextView) row(list, 1).findViewById(R.id.fragmentMessageLineMsgTv)).getText().toString());
        // A sent message does not show up among the received ones.
        assertEquals(1, LanrolorApi.getReceivedMessages(context).size());
    }

    @Test
    public void multiSelectDeleteRemovesTwoMessagesAndSendsTheirDeletedFlags() {
        LanrolorApi.createMessage(context, newMessage("First"));
        LanrolorApi.createMessage(context, newMessage("Second"));
        TestSupport.sync(context, SyncType.MESSAGE);
        MainActivity activity = openMessages();
        RecyclerView list = list(activity, MessagesFragment.MessagesPage.SENT);
        assertEquals(3, list.getAdapter().getItemCount());

        // A long press starts the action mode; on a device its release is the first tap.
        row(list, 1).performLongClick();
        // This first tap selects row 1, and the next tap adds row 2.
        row(list, 1).performClick();
        row(list, 2).performClick();
        // Deletes both selected messages through the action mode's delete item.
        activity.findViewById(R.id.action_delete).performClick();
        TestSupport.await(() -> true);

        // Both sent messages are gone on the device before any sync has run.
        assertTrue(LanrolorApi.getSentMessages(context).isEmpty());
        assertEquals(2, list.getAdapter().getItemCount());
        TestSupport.sync(context, SyncType.MESSAGE);
        List<JsonObject> messages = server.getMessages();
        // After the sync the server holds both new messages as Deleted, and the original message
        // stays untouched.
        assertTrue(messages.get(1).get("Deleted").getAsBoolean());
        assertTrue(messages.get(2).get("Deleted").getAsBoolean());
        assertFalse(messages.get(0).get("Deleted").getAsBoolean());
    }

    @Test
    public void recipientsWithNoNameKeepTheirIds() {
        // Composed, then updated, as the compose screen and the list store them.
        MessageVM message = newMessage("To all of you");
        // Contacts with empty names are added before and after the real one, so the expected order
        // is 5, 2, 6.
        message.recipients.add(0, new ContactVM(5, ""));
        message.recipients.add(new ContactVM(6, ""));
        LanrolorApi.createMessage(context, message);
        assertEquals(Arrays.asList(5L, 2L, 6L), recipientIds(LanrolorApi.getSentMessages(context).get(0)));
        // Saving the message again must keep the ids and their order.
        LanrolorApi.updateMessage(context, LanrolorApi.getSentMessages(context).get(0));
        assertEquals(Arrays.asList(5L, 2L, 6L), recipientIds(LanrolorApi.getSentMessages(context).get(0)));

        // Received, as the message sync stores it.
        MessageDTO received = GsonFactory.create().fromJson("{\"Id\": 9, \"Sender\": {\"Id\": 2, \"Name\": \"Sam Supervisor\"},"
                + " \"Recipients\": [{\"Id\": 5, \"Name\": \"\"}, {\"Id\": 1, \"Name\": \"Demo User\"}], \"Body\": \"Hi\","
                + " \"CreatedOn\": \"2024-01-16T09:00:00\"}", MessageDTO.class);
        try (MessageFacade facade = new MessageFacade(context)) {
            facade.createMessage(received);
        }
        // A received message keeps both recipients, the unnamed 5 and the named 1, in the order
        // they came.
        assertEquals(Arrays.asList(5L, 1L), recipientIds(LanrolorApi.getReceivedMessages(context).stream()
                .filter(vm -> vm.messageId == 9).findFirst().get()));
    }

    private static List<Long> recipientIds(MessageVM message) {
        return message.recipients.stream().map(contact -> contact.id).collect(Collectors.toList());
    }

    /** The main screen with its drawer's Messages row tapped. */
    private MainActivity openMessages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.drawer_list);
        drawer.findViewHolderForAdapterPosition(1).itemView.performClick();
        TestSupport.await(() -> true);
        return activity;
    }

    private static MessagesFragment page(MainActivity activity, MessagesFragment.MessagesPage type) {
        Fragment pager = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        for (Fragment fragment : pager.getChildFragmentManager().getFragments()) {
            // The enum is compared by identity against the fragment's "type" argument.
            if (fragment.getArguments().getSerializable("type") == type) {
                return (MessagesFragment) fragment;
            }
        }
        throw new AssertionError("no page " + type);
    }

    private static RecyclerView list(MainActivity activity, MessagesFragment.MessagesPage type) {
        return (RecyclerView) page(activity, type).getView().findViewById(R.id.list);
    }

    private static View row(RecyclerView list, int position) {
        // Measures and lays out the list at a fixed 480x800 size so it binds view holders.
        // findViewHolderForAdapterPosition gives null for a position that has not been bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A message to the server's one contact, as a compose screen would make it. */
    private MessageVM newMessage(String body) {
        MessageVM message = new MessageVM();
        message.recipients.add(LanrolorApi.getContacts(context).get(0));
        message.body = body;
        message.sending = true;
        message.createdOn = new Date();
        return message;
    }
}
