/*
 * Builds the outgoing form of a stored message: its body, plus recipient ids parsed as integers
 * from the stored comma-separated id string.
 */
package com.lanrolor.models.dto;

import com.lanrolor.models.realm.RealmMessage;

import java.util.ArrayList;
import java.util.List;

public class MessageModelDTO {
    public List<Integer> recipientIds;
    public String body;

    public MessageModelDTO(RealmMessage message) {
        body = message.getBody();
        recipientIds = new ArrayList<>();
        for(String id : message.getRecipientIds().split(",")){
            recipientIds.add(Integer.parseInt(id));
        }
    }
}
