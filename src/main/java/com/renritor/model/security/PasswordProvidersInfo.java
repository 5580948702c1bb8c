/*
 * Holds the password provider descriptions on offer together with the one currently selected.
 */
package com.renritor.model.security;

import java.util.List;

import org.eclipse.equinox.internal.security.storage.friends.PasswordProviderDescription;

public record PasswordProvidersInfo(
    List<PasswordProviderDescription> providers,
    PasswordProviderDescription selectedProvider
) {
    public PasswordProvidersInfo {
        // The list is copied, so later changes to the caller's list don't show here; a null list
        // or element throws.
        providers = List.copyOf(providers);
    }
}
