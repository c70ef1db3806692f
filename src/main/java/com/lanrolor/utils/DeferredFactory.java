/*
 * Creates jdeferred Deferred objects: one whose callbacks run on the Android UI thread, a plain
 * one, and ones that are already resolved or rejected with a given value. This lets callers return
 * a finished result through the same promise type.
 */
package com.lanrolor.utils;

import org.jdeferred.Deferred;
import org.jdeferred.android.AndroidDeferredObject;
import org.jdeferred.android.AndroidExecutionScope;
import org.jdeferred.impl.DeferredObject;

public class DeferredFactory
{
	public static <D, F, P> Deferred<D, F, P> createUI() {
		return new AndroidDeferredObject<>(new DeferredObject<D,F,P>(), AndroidExecutionScope.UI);
	}

	public static <D, F, P> Deferred<D, F, P> createBackground() {
		return new DeferredObject<>();
	}

	public static <D, F, P> Deferred<D, F, P> createResolved(D result) {
		Deferred<D, F, P> d = new DeferredObject<>();
		d.resolve(result);
		return d;
	}

	public static <D, F, P> Deferred<D, F, P> createRejected(F reject) {
		Deferred<D, F, P> d = new DeferredObject<>();
		d.reject(reject);
		return d;
	}
}
