package com.lanrolor.utils;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Combines promises that may settle on different threads. Callbacks of the returned promise run on
 * the thread that settles it.
 */
public class Promises {

    /**
     * Resolves with the results in list order once all resolve, at once for an empty list. The
     * first rejection rejects it with that promise's own reject value.
     */
    public static Promise and(List<Promise> promises) {
        final Deferred future = DeferredFactory.createBackground();
        final List<Object> results = new ArrayList<>(Collections.nCopies(promises.size(), null));
        final AtomicInteger remaining = new AtomicInteger(promises.size());

        if (promises.isEmpty()) {
            future.resolve(results);
            return future;
        }

        for (int i = 0; i < promises.size(); i++) {
            final int index = i;
            promises.get(i).then(result -> {
                results.set(index, result);
                if (remaining.decrementAndGet() == 0) {
                    future.resolve(results);
                }
            }, reason -> {
                synchronized (future) {
                    if (future.isPending()) {
                        future.reject(reason);
                    }
                }
            });
        }
        return future;
    }

    /**
     * Resolves with null once every promise has settled, whether it resolved or rejected.
     */
    public static Promise wait(List<Promise> promises) {
        final Deferred future = DeferredFactory.createBackground();
        final AtomicInteger remaining = new AtomicInteger(promises.size());

        if (promises.isEmpty()) {
            future.resolve(null);
            return future;
        }

        for (Promise promise : promises) {
            promise.always((state, result, reason) -> {
                if (remaining.decrementAndGet() == 0) {
                    future.resolve(null);
                }
            });
        }
        return future;
    }
}
