/*
 * Stand-in for the host platform: the plug-in runs inside a larger application whose platform API
 * is not available here. Only the members that this plug-in and its launcher call.
 */
package org.jkiss.dbeaver.model.fs.lock;

import org.jkiss.dbeaver.DBException;

public interface LockManager {
    /**
     * Waits until the target is free, then holds it until the lock is closed.
     */
    Lock lock(LockTarget target, LockOptions options) throws DBException;
}
