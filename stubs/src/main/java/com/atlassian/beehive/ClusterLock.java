// Stand-in for the beehive API (com.atlassian.beehive.ClusterLock): only the members the plug-in calls (the same as java.util.concurrent.locks.Lock's).
package com.atlassian.beehive;

/**
 * A lock held across all nodes of a cluster.
 */
public interface ClusterLock {

    /**
     * Takes the lock if it is free at once.
     *
     * @return true if the lock was taken
     */
    boolean tryLock();

    /**
     * Releases the lock taken by the current thread.
     */
    void unlock();
}
