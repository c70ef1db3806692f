/*
 * Converts messages between the transfer form and a stored RealmMessage. update copies the scalar
 * fields and flattens the sender and recipients into name strings and id strings. The RealmMessage
 * constructor, through setMessageToMe, splits those strings back into contacts. Both directions
 * use ", " between names and "," between ids, so a change to one separator must be made on both
 * sides.
 */
package com.lanrolor.models.dto;

import com.lanrolor.models.facades.ContactFacade;
import com.lanrolor.models.facades.operations.UpdateOperation;
import com.lanrolor.models.realm.RealmContact;
import com.lanrolor.models.realm.RealmMessage;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageDTO implements UpdateOperation<RealmMessage> {
    public long id;
    public ContactDTO sender;
    public List<ContactDTO> recipients;
    public String body;
    public boolean read;
    public boolean deleted;
    public boolean sending;
    public Date createdOn;
    public boolean synced;

    public MessageDTO() {
    }

    public MessageDTO(RealmMessage message) {
        setMessageToMe(message);
    }

    @Override
    public void update(RealmMessage realmMessage, Realm realm) {
        realmMessage.setBody(body);
        realmMessage.setRead(read);
        realmMessage.setDeleted(deleted);
        realmMessage.setSending(sending);
        realmMessage.setMessageId(id);
        realmMessage.setCreatedOn(createdOn);
        realmMessage.setSynced(synced);

        String recipientsString = "";
        String recipientsIdsString = "";
        // The separator is appended before every recipient but the first, so names and ids stay
        // in step even when a name is empty.
        for (ContactDTO recipient : recipients) {
            if (recipientsIdsString.length() > 0) {
                recipientsString += ", ";
                recipientsIdsString += ",";
            }
            recipientsString += recipient.name;
            recipientsIdsString += recipient.id;
        }
        realmMessage.setRecipients(recipientsString);
        realmMessage.setRecipientIds(recipientsIdsString);
        // sender and recipients must be set before update runs. The stored row keeps only the
        // sender's name and id.
        realmMessage.setSender(sender.name);
        realmMessage.setSenderId(sender.id);
    }

    private RealmContact findOrCreateContact(ContactFacade contactFacade, ContactDTO dto) {
        RealmContact contact = contactFacade.find(dto.id);
        return contact == null ? contactFacade.create(dto) : contact;
    }

    private void setMessageToMe(RealmMessage message) {
        id = message.getMessageId();
        body = message.getBody();
        read = message.isRead();
        deleted = message.isDeleted();
        sending = message.isSending();
        createdOn = message.getCreatedOn();
        synced = message.isSynced();

        sender = new ContactDTO();
        sender.id = message.getSenderId();
        sender.name = message.getSender();

        recipients = new ArrayList<>();
        // Ids are split on a plain comma and names on comma-space with limit -1, so trailing empty
        // names survive and both arrays keep the same length. For example, ids "4,7" and names "A,
        // " give two recipients, and the second has an empty name.
        String[] ids = message.getRecipientIds().split(",");
        String[] names = message.getRecipients().split(", ", -1);
        // The ids array drives the loop. An empty id string yields one empty element, which
        // Long.parseLong rejects with a NumberFormatException.
        for (int i = 0; i < ids.length; i++) {
            ContactDTO recipient = new ContactDTO();
            recipient.id = Long.parseLong(ids[i]);
            recipient.name = names[i];
            recipients.add(recipient);
        }
    }
}
