/*
 * Stand-in for the host platform: the plug-in runs inside a larger application whose platform API
 * is not available here. Only the members that this plug-in and its launcher call.
 */
package org.jkiss.dbeaver.model.app;

import java.nio.file.Path;

import org.jkiss.dbeaver.model.fs.lock.LockManager;

/**
 * An application that hands out its own lock manager instead of plain file locks.
 */
public interface DBPLockManagerProvider {
    LockManager createLockManager(String applicationId, Path folder);
}
