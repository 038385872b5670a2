// Stand-in host (not Atlassian code): beehive's ClusterLockService, with in-process locks (a single node is its own cluster).
package standin;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;

public class HostClusterLockService implements ClusterLockService {
    private final ConcurrentMap<String, HostClusterLock> locks = new ConcurrentHashMap<>();

    @Override
    public ClusterLock getLockForName(String lockName) {
        if (lockName == null) {
            throw new IllegalArgumentException("lockName is null");
        }
        return locks.computeIfAbsent(lockName, name -> new HostClusterLock());
    }

    /** A lock of this process; tryLock() and unlock() come from ReentrantLock. */
    static class HostClusterLock extends ReentrantLock implements ClusterLock {
        private static final long serialVersionUID = 1L;
    }
}
