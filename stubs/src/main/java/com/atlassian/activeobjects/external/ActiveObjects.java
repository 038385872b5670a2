// Stand-in for the ActiveObjects plug-in's API (com.atlassian.activeobjects.external.ActiveObjects): only the members the plug-in calls.
package com.atlassian.activeobjects.external;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;

/**
 * The plug-in's data access, meant to be implemented over a net.java.ao EntityManager.
 * Unlike the EntityManager, no method throws a checked SQLException.
 */
public interface ActiveObjects {

    /**
     * Creates or updates the tables of the given entities.
     */
    void migrate(Class<? extends RawEntity<?>>... entities);

    <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);

    void delete(RawEntity<?>... entities);

    <T extends RawEntity<K>, K> T[] find(Class<T> type);

    <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query);

    <T extends RawEntity<K>, K> void stream(Class<T> type, EntityStreamCallback<T, K> streamCallback);

    <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> streamCallback);
}
