/*
 * Stand-in for the host platform: the plug-in runs inside a larger application whose platform API
 * is not available here. Only the members that this plug-in and its launcher call.
 */
package org.jkiss.dbeaver.runtime;

import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Finds the platform and the host's services in the OSGi service registry.
 */
public class DBWorkbench {
    public static DBPPlatform getPlatform() {
        return getService(DBPPlatform.class);
    }

    /**
     * The highest-ranked service registered under the type, or null when there is none.
     */
    public static <T> T getService(Class<T> serviceType) {
        BundleContext context = FrameworkUtil.getBundle(DBWorkbench.class).getBundleContext();
        ServiceReference<T> reference = context.getServiceReference(serviceType);
        return reference == null ? null : context.getService(reference);
    }
}
