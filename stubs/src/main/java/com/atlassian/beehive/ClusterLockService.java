// Stand-in for the beehive API (com.atlassian.beehive.ClusterLockService): only the members the plug-in calls.
package com.atlassian.beehive;

public interface ClusterLockService {

    /**
     * The cluster-wide lock of that name; the same name always gives the same lock.
     */
    ClusterLock getLockForName(String lockName);
}
