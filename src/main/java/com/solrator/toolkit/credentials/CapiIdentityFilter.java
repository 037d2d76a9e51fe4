package com.solrator.toolkit.credentials;

/**
 * Interface to be used to filter CAPIIdentities.
 * 
 */
public interface CapiIdentityFilter extends IdentityFilter {}
