/*
 * Small contact made of an id and a name, built from a RealmContact or from given values. Static
 * helpers convert lists of stored contacts, and load every addressable contact through a
 * ContactFacade that is opened and closed per call.
 */
package com.lanrolor.models.viewmodels;

import android.content.Context;

import com.lanrolor.models.facades.ContactFacade;
import com.lanrolor.models.realm.RealmContact;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContactVM implements Serializable {
    public long id;
    public String name;

    public ContactVM() {
    }

    public ContactVM(RealmContact contact) {
        this.id = contact.getId();
        this.name = contact.getName();
    }

    public ContactVM(long id, String name) {
        this.id = id;
        this.name = name;
    }


    /**
     * Builds one ContactVM per record, in input order; an empty input gives an empty list.
     */
    public static List<ContactVM> listFromContact(List<RealmContact> realmContacts){
        List<ContactVM> contactVMs = new ArrayList<>();
        for(RealmContact contact : realmContacts){
            contactVMs.add(new ContactVM(contact));
        }
        return contactVMs;
    }

    /**
     * The facade is closed in finally even when the lookup throws. The returned VMs hold their own
     * id and name values, which were copied before the close.
     */
    public static List<ContactVM> listAllContacts(Context context){
        ContactFacade facade = new ContactFacade(context);
        try {
            return listFromContact(facade.findAllAddressable(context));
        } finally {
            facade.close();
        }

    }



}
