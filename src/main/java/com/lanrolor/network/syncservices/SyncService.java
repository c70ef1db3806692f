/*
 * Contract that lets a sync runner start any service and get back a promise for its result.
 */
package com.lanrolor.network.syncservices;

import android.content.Context;

import com.lanrolor.network.SyncParams;

import org.jdeferred.Promise;

public interface SyncService {
	public Promise getSyncPromise(Context context, SyncParams syncParams);
}
