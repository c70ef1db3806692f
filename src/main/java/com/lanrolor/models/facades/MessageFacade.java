/*
 * Reads and writes RealmMessage rows through the generic create, update, delete and query helpers
 * of RealmFacade, keyed by the local primary key. Writes are UpdateOperation callbacks that copy
 * fields from a MessageDTO or MessageVM. Several lookups go through the messageId field instead,
 * and the row found is then updated or deleted by its local id. Queries combine the sending,
 * deleted, read and synced flags to split messages into pending, sent, received, deleted, read and
 * unread sets, and return Realm results tied to the facade's open realm.
 */
package com.lanrolor.models.facades;

import android.content.Context;

import com.lanrolor.models.dto.MessageDTO;
import com.lanrolor.models.facades.operations.UpdateOperation;
import com.lanrolor.models.realm.RealmMessage;
import com.lanrolor.models.viewmodels.ContactVM;
import com.lanrolor.models.viewmodels.MessageVM;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class MessageFacade extends RealmFacade<RealmMessage> {
    /**
     * Opens the realm through the Context-based RealmFacade constructor, so the caller must close
     * this facade when done.
     */
    public MessageFacade(Context context) {
        super(context, RealmMessage.class);
    }


    /**
     * Create a new MessageDTO in RealmMessage
     */
    public RealmMessage createMessage(final MessageDTO messageDTO) {
        // MessageDTO is itself the update operation; with no key given, the id comes from
        // getNextId.
        return create(messageDTO);
    }

    /**
     * Create a new MessageVM in RealmMessage
     */
    public void createMessage(final MessageVM messageVM) {
        // The row gets a fresh local id from getNextId, and the view model's id is stored in
        // messageId, not in the primary key.
        create(new UpdateOperation<RealmMessage>() {
            @Override
            public void update(RealmMessage message, Realm realm) {
                message.setBody(messageVM.body);
                message.setRead(messageVM.read);
                message.setDeleted(messageVM.deleted);
                message.setSending(messageVM.sending);
                message.setMessageId(messageVM.id);
                message.setCreatedOn(messageVM.createdOn);
                // New rows from a view model start unsynced, and the sender name is fixed to
                // "(me)" while the sender id comes from the view model.
                message.setSynced(false);

                message.setSenderId(messageVM.sender.id);
                message.setSender("(me)");

                String names = "";
                String ids = "";

                // Example: recipients Ann (id 3) and Bo (id 7) give names "Ann, Bo" and ids "3,7";
                // an empty recipient list leaves both strings empty.
                for (ContactVM contact : messageVM.recipients) {
                    // The separator is decided by ids, which are never empty, so names and ids
                    // stay in step even when a name is empty.
                    if (ids.length() > 0) {
                        names += ", ";
                        ids += ",";
                    }

                    names += contact.name;
                    ids += contact.id;
                }

                message.setRecipients(names);
                message.setRecipientIds(ids);
            }
        });
    }

    /**
     * Marks the row whose local id is id as read, not deleted, sending and synced, and returns
     * null without opening a transaction when no such row exists.
     */
    public RealmMessage updateMessagePending(final MessageDTO messageDTO, long id) {
        return update(id, new UpdateOperation<RealmMessage>() {
            @Override
            public void update(RealmMessage message, Realm realm) {
                message.setRead(true);
                message.setDeleted(false);
                message.setSending(true);
                message.setSynced(true);

                // A null DTO changes only the four flags; otherwise sender, body, messageId and
                // creation time are overwritten too.
                if (messageDTO != null) {
                    message.setSender(messageDTO.sender.name);
                    message.setSenderId(messageDTO.sender.id);

                    message.setBody(messageDTO.body);
                    message.setMessageId(messageDTO.id);
                    message.setCreatedOn(messageDTO.createdOn);
                }
            }
        });
    }

    /**
     * Update properties in RealmMessage
     */
    public RealmMessage updateMessage(final MessageVM messageVM) {
        // Matches the row by the view model's id as the local primary key and overwrites every
        // field, synced included, from the view model; returns null if no row has that id.
        return update(messageVM.id, new UpdateOperation<RealmMessage>() {
            @Override
            public void update(RealmMessage message, Realm realm) {
                message.setBody(messageVM.body);
                message.setRead(messageVM.read);
                message.setDeleted(messageVM.deleted);
                message.setSending(messageVM.sending);
                message.setMessageId(messageVM.messageId);
                message.setCreatedOn(messageVM.createdOn);
                message.setSynced(messageVM.synced);
                message.setSender(messageVM.sender.name);
                message.setSenderId(messageVM.sender.id);

                String names = "";
                String ids = "";

                // Recipients are joined the same way as in createMessage(MessageVM).
                for (ContactVM contact : messageVM.recipients) {
                    if (ids.length() > 0) {
                        names += ", ";
                        ids += ",";
                    }

                    names += contact.name;
                    ids += contact.id;
                }

                message.setRecipients(names);
                message.setRecipientIds(ids);
            }
        });
    }

    /**
     * Finds the first row whose messageId matches, then marks it synced through its local id; an
     * unknown messageId does nothing.
     */
    public void updateMessageSyncedByMessageId(final Integer messageId) {
        final RealmMessage realmMessage = realm.where(RealmMessage.class).equalTo("messageId", messageId).findFirst();
        if(realmMessage == null){
            return;
        }

        update(realmMessage.getId(), new UpdateOperation<RealmMessage>() {
            @Override
            public void update(RealmMessage realmMessage, Realm realm) {
                realmMessage.setSynced(true);
            }
        });
    }

    /**
     * Deletes only the first row with this messageId, by its local id; when none matches, nothing
     * happens.
     */
    public void deleteMessageByMessageId(final Integer messageId) {
        final RealmMessage realmMessage = realm.where(RealmMessage.class).equalTo("messageId", messageId).findFirst();
        if(realmMessage == null){
            return;
        }

        delete(realmMessage.getId());
    }

    /**
     * Pending messages are those that the user sent that are still being synced
     */
    public List<RealmMessage> getPendingMessages() {
        // A messageId of 0, together with sending and not synced, selects outgoing rows that carry
        // no messageId yet, such as those from createMessage(MessageVM) with a view model id of 0.
        return realm.where(RealmMessage.class)
                .equalTo("synced", false)
                .equalTo("sending", true)
                .equalTo("messageId", 0)
                .findAll();
    }

    /**
     * Sent messages are those sent from this user that are not deleted
     */
    public List<RealmMessage> getSentMessages() {
        // The returned RealmResults is only usable while this facade's realm is open.
        RealmResults<RealmMessage> messages = realm.where(RealmMessage.class)
                .equalTo("sending", true)
                .equalTo("deleted", false)
                .findAll();

        // sort returns a sorted copy, which is not kept, so the list comes back in stored order.
        messages.sort("createdOn", Sort.DESCENDING);

        return messages;
    }

    /**
     * Incoming rows are those with sending false; deleted ones are left out.
     */
    public List<RealmMessage> getReceivedMessages() {
        RealmResults<RealmMessage> messages = realm.where(RealmMessage.class)
                .equalTo("sending", false)
                .equalTo("deleted", false)
                .findAll();

        messages.sort("createdOn", Sort.DESCENDING);

        return messages;
    }

    public List<RealmMessage> getDeletedMessages() {
        // Takes deleted rows in both directions, since sending is not filtered.
        return realm.where(RealmMessage.class)
                .equalTo("deleted", true)
                .findAll();
    }

    public List<RealmMessage> getReadMessages() {
        // Takes received, non-deleted rows that are read but whose synced flag is still false.
        return realm.where(RealmMessage.class)
                .equalTo("deleted", false)
                .equalTo("sending", false)
                .equalTo("read", true)
                .equalTo("synced", false)
                .findAll();
    }

    public List<RealmMessage> getUnreadMessages() {
        // Unlike getReadMessages, synced is not checked, so every unread received row that is not
        // deleted counts.
        return realm.where(RealmMessage.class)
                .equalTo("deleted", false)
                .equalTo("sending", false)
                .equalTo("read", false)
                .findAll();
    }

    /**
     * Find the message that we received based on the messageId
     */
    public RealmMessage findMessageId(long id) {
        // Matches messageId rather than the primary key, and only on received rows, so an outgoing
        // row with the same messageId is never returned; gives null when nothing matches.
        return realm.where(RealmMessage.class)
                .equalTo("messageId", id)
                .equalTo("sending", false)
                .findFirst();
    }

    public List<Long> listIds() {
        // Collects the local primary keys of every stored message, deleted ones included, in the
        // order findAll returns them.
        List<RealmMessage> messages = findAll();
        List<Long> ids = new ArrayList<>();

        for (RealmMessage message : messages) {
            ids.add(message.getId());
        }

        return ids;
    }
}
