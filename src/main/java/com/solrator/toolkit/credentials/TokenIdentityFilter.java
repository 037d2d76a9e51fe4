/*
 * Decides whether a certificate entry belongs to a given identity.
 */
package com.solrator.toolkit.credentials;

public interface TokenIdentityFilter {

    boolean matchIdentity(Identity identity, CertificateAndKeyInfo certificateAndKeyInfo);
}
