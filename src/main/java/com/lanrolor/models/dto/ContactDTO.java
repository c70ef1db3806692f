/*
 * Copies a contact's id and name out of a stored RealmContact, and writes the name back when
 * applied as an update.
 */
package com.lanrolor.models.dto;

import com.lanrolor.models.facades.operations.UpdateOperation;
import com.lanrolor.models.realm.RealmContact;

import io.realm.Realm;

public class ContactDTO implements UpdateOperation<RealmContact> {
    public long id;
    public String name;

    public ContactDTO() {
    }

    public ContactDTO(RealmContact contact) {
        id = contact.getId();
        name = contact.getName();
    }

    /**
     * Only the name is written, and the stored row keeps its own id.
     */
    public void update(RealmContact resultContact, Realm realm) {
        resultContact.setName(name);
    }
}
