/*
 * Stand-in for the host platform: the plug-in runs inside a larger application whose platform API
 * is not available here. Only the members that this plug-in and its launcher call.
 */
package org.jkiss.dbeaver.model.fs.lock;

public record LockOptions(String operationName) {
    public static LockOptions of(String operationName) {
        return new LockOptions(operationName);
    }
}
