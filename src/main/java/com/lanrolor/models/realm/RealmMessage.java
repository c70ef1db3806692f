/*
 * Realm entity for one message, holding its body, flags, sender data and recipient data as plain
 * columns with no links to other objects. Setters on a managed instance must run inside a Realm
 * write transaction.
 */
package com.lanrolor.models.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * A message, keyed by a local id; messageId is the server id and stays 0 until the server has
 * assigned one. Sender and recipients are stored flat: recipients as names joined by ", " and
 * recipientIds as ids joined by ",".
 */
public class RealmMessage extends RealmObject {

    /**
     * Local primary key, unique among stored messages and independent of messageId, so a message
     * can be stored before the server knows about it.
     */
    @PrimaryKey
    private long id;
    private long messageId;
    private String body;
    /**
     * deleted is only a flag: setting it leaves the object in the Realm.
     */
    private boolean read;
    private boolean deleted;
    private boolean sending;
    private boolean synced;
    private Date createdOn;

    /**
     * The sender is kept as an ID plus a copied name string rather than as a link to RealmContact,
     * so renaming a contact does not change messages already stored.
     */
    private long senderId;
    private String sender;
    /**
     * Both recipient strings are stored as given; nothing here splits them or checks that the
     * names and IDs line up.
     */
    private String recipients;
    private String recipientIds;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isSending() {
        return sending;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public long getSenderId() {
        return senderId;
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getRecipients() {
        return recipients;
    }

    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }

    public String getRecipientIds() {
        return recipientIds;
    }

    public void setRecipientIds(String recipientIds) {
        this.recipientIds = recipientIds;
    }
}
