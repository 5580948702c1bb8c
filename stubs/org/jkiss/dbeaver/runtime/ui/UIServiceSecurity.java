/*
 * Stand-in for the host platform: the plug-in runs inside a larger application whose platform API
 * is not available here. Only the members that this plug-in and its launcher call.
 */
package org.jkiss.dbeaver.runtime.ui;

import org.jkiss.dbeaver.model.app.DBPProject;

/**
 * The host's prompts for passwords.
 */
public interface UIServiceSecurity {
    /**
     * Returns the password typed, or null when the user cancels. With confirm set the password is
     * asked for twice and both must match.
     */
    String askForPassword(DBPProject project, String title, String message, String hint, boolean confirm);
}
