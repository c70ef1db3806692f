/*
 * Binds the generic RealmFacade to RealmSyncEvent records, which SyncEventLogger writes.
 */
package com.lanrolor.models.facades;

import android.content.Context;

import com.lanrolor.models.realm.RealmSyncEvent;

public class SyncEventFacade extends RealmFacade<RealmSyncEvent> {

    public SyncEventFacade(Context ctx) {
        super(ctx, RealmSyncEvent.class);
    }

}
