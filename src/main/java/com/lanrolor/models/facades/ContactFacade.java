package com.lanrolor.models.facades;

import android.content.Context;

import com.lanrolor.LanrolorApi;
import com.lanrolor.models.realm.RealmContact;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class ContactFacade extends RealmFacade<RealmContact> {

    /**
     * The caller is responsible for closing the facade when finished.
     *
     * @param context Context used to open the database from
     */
    public ContactFacade(Context context) {
        super(context, RealmContact.class);
    }

    /**
     * Shares a Realm instance the caller already holds instead of opening one from a context.
     */
    public ContactFacade(Realm realm) {
        super(realm, RealmContact.class);
    }

    /**
     * Every contact except the one whose id equals the current user's id.
     */
    public List<RealmContact> findAllAddressable(Context context) {
        return realm.where(RealmContact.class)
                .notEqualTo("id", LanrolorApi.getUserId(context))
                .findAll();
    }

    /**
     * Ids come back in findAll order; with no contacts the list is empty.
     */
    public List<Long> listIds() {
        List<Long> ids = new ArrayList<>();
        for (RealmContact contact : findAll()) {
            ids.add(contact.getId());
        }
        return ids;
    }
}
