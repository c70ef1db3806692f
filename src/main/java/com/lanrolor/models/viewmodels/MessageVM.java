/*
 * Message view model that converts Realm messages, including their comma-separated recipient ids
 * and names, into plain objects. It also wraps MessageFacade calls that list, create, update and
 * soft-delete messages, and each static helper opens its own facade and closes it in finally.
 * Display helpers build a contact line from the sender, or from the recipients for a message being
 * sent.
 */
package com.lanrolor.models.viewmodels;

import android.content.Context;

import com.lanrolor.models.facades.MessageFacade;
import com.lanrolor.models.facades.operations.UpdateOperation;
import com.lanrolor.models.realm.RealmMessage;

import io.realm.Realm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageVM implements Serializable {
    private static final String TAG = MessageVM.class.getSimpleName();

    public long id;
    public boolean read;
    public boolean deleted;
    public boolean synced;
    public boolean sending;
    public long messageId;
    public ContactVM sender;
    public Date createdOn;
    public List<ContactVM> recipients ;
    public String body;

    /**
     * Starts with an empty sender and an empty recipient list, so code filling in a new message
     * finds non-null objects.
     */
    public MessageVM() {
        sender = new ContactVM();
        recipients = new ArrayList<>();
    }

    public MessageVM(RealmMessage message) {
        this.id = message.getId();
        this.body = message.getBody();
        this.sender = new ContactVM(message.getSenderId(), message.getSender());
        this.read = message.isRead();
        this.deleted = message.isDeleted();
        this.sending = message.isSending();
        this.messageId = message.getMessageId();
        this.createdOn = message.getCreatedOn();
        this.synced = message.isSynced();
        this.recipients = new ArrayList<>();

        //Create ContactVMs for the recipients
        String recipientIds[] = message.getRecipientIds().split(",");
        // Ids are split on "," and names on ", " with limit -1, which keeps trailing empty names.
        // The i-th id pairs with the i-th name, e.g. ids "4,9" and names "Ann, Bob" give 4 to Ann
        // and 9 to Bob.
        String recipientNames[] = message.getRecipients().split(", ", -1);

        for (int i = 0; i < recipientIds.length; i++) {
            ContactVM contact = new ContactVM();
            contact.id = Long.parseLong(recipientIds[i]);
            contact.name = recipientNames[i];
            this.recipients.add(contact);
        }
    }

    /**
     * One MessageVM per record, in input order.
     */
    public static List<MessageVM> listFromMessages(List<RealmMessage> messages) {
        List<MessageVM> messageVMs = new ArrayList<>();
        for (RealmMessage message : messages) {
            messageVMs.add(new MessageVM(message));
        }
        return messageVMs;
    }

    public static List<MessageVM> listSentMessages(Context context) {
        MessageFacade facade = new MessageFacade(context);
        try {
            return listFromMessages(facade.getSentMessages());
        } finally {
            facade.close();
        }
    }

    /**
     * For a message not being sent, shows the sender's name, or "" when the sender is null. For
     * one being sent, joins the recipient names with ", " and cuts the trailing separator, e.g.
     * "Ann, Bob"; with no recipients it gives "".
     */
    public String formatContactForShowing() {
        String showSender = "";
        if (!sending) {
            if (sender == null) return showSender;
            showSender = sender.name;
        } else {
            for (ContactVM recipient : recipients) {
                showSender += recipient.name + ", ";
            }
            if (showSender.length() > 0) {
                showSender = showSender.substring(0, showSender.length() - 2);
            }
        }
        return showSender;
    }

    public static List<MessageVM> listReceivedMessages(Context context) {
        MessageFacade facade = new MessageFacade(context);
        try {
            return listFromMessages(facade.getReceivedMessages());
        } finally {
            facade.close();
        }
    }

    public static List<MessageVM> listUnreadMessages(Context context) {
        MessageFacade facade = new MessageFacade(context);
        try {
            return listFromMessages(facade.getUnreadMessages());
        } finally {
            facade.close();
        }
    }

    public static List<MessageVM> listDeletedMessages(Context context) {
        MessageFacade facade = new MessageFacade(context);
        try {
            return listFromMessages(facade.getDeletedMessages());
        } finally {
            facade.close();
        }
    }

    /**
     * Soft delete: the record is flagged deleted and unsynced instead of being removed. The method
     * returns true whenever update returns without throwing.
     */
    public static boolean delete(Context context, int id) {
        MessageFacade facade = new MessageFacade(context);
        try {
            facade.update(id, new UpdateOperation<RealmMessage>() {
                @Override
                public void update(RealmMessage message, Realm realm) {
                    message.setDeleted(true);
                    message.setSynced(false);
                }
            });
            return true;
        } finally {
            facade.close();
        }
    }

    /**
     * Persisting is delegated to the facade, which is opened and closed for this one call; update
     * below follows the same pattern.
     */
    public static void create(Context context, MessageVM vm) {
        MessageFacade facade = new MessageFacade(context);
        try {
            facade.createMessage(vm);
        } finally {
            facade.close();
        }
    }
    public static void update(Context context, MessageVM vm) {
        MessageFacade facade = new MessageFacade(context);
        try {
            facade.updateMessage(vm);
        } finally {
            facade.close();
        }
    }

    /**
     * Joins names with single spaces, unlike the ", " of formatContactForShowing, and trim drops
     * the final space. Null or empty recipients give "".
     */
    public String recipientsListToString(){

        if(recipients==null || recipients.size() == 0)
            return "";

        StringBuilder recipientsString = new StringBuilder();

        for(ContactVM contact : recipients){
            recipientsString.append(contact.name + " ");
        }

        return recipientsString.toString().trim();

    }

}
