package com.renritor.model;

import javax.crypto.SecretKey;

import org.jkiss.dbeaver.model.app.DBPProject;

/**
 * A project whose secure credentials can be protected by a password.
 */
public interface DBPProjectAdvanced extends DBPProject {
    boolean isValidSecretKey(SecretKey key);
}
