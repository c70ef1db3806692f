package com.lanrolor.models.facades.operations;

import io.realm.Realm;

/**
 * A write applied to a managed entity inside the facade's open transaction.
 */
public interface UpdateOperation<T> {
    /**
     * The realm already has a write transaction open, and entity belongs to it.
     */
    void update(T entity, Realm realm);
}
