/*
 * Groups added, modified and deleted item lists, each with its own element type.
 */
package com.lanrolor.models.realm;

import java.util.List;

public class RealmUpdates<A, M, D> {
    public List<A> added;
    public List<M> modified;
    public List<D> deleted;
}
