package com.solrator.toolkit.permissions;

import java.security.BasicPermission;

/**
 * The permission to use the Windows CryptoAPI through the toolkit, which a security manager
 * checks before each call into it.
 */
public final class CapiPermission extends BasicPermission {

    private static final long serialVersionUID = 1L;

    public CapiPermission() {
        super("capi");
    }
}
