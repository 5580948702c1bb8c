/*
 * Stand-in for the host platform: the plug-in runs inside a larger application whose platform API
 * is not available here. Only the members that this plug-in and its launcher call.
 */
package org.jkiss.dbeaver.model.impl;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A descriptor read from an extension element of the plug-in registry.
 */
public abstract class AbstractDescriptor {
    protected AbstractDescriptor(IConfigurationElement config) {
    }
}
