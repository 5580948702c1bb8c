/*
 * Stand-in for the host platform: the plug-in runs inside a larger application whose platform API
 * is not available here. Only the members that this plug-in and its launcher call.
 */
package org.jkiss.dbeaver.utils;

import org.eclipse.core.runtime.Platform;

public class RuntimeUtils {
    public static boolean isWindows() {
        return Platform.OS_WIN32.equals(Platform.getOS());
    }

    public static boolean isMacOS() {
        return Platform.OS_MACOSX.equals(Platform.getOS());
    }

    public static boolean isLinux() {
        return Platform.OS_LINUX.equals(Platform.getOS());
    }
}
