package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

import java.util.List;

/**
 * A credential read from a PKCS#11 token: the connection, session and slot it was read through
 * and how its objects are kept there, which the token writer needs to update it in place.
 */
interface PKCS11Credential {

    PKCS11LibraryConnection getP11LibConn();

    JNIPKCS11 getJNIP11();

    long getSessionHandle();

    long getSlotId();

    /** Whether the user certificates are public token objects (protected by MACs). */
    boolean isPublicUserCerts();

    /** Whether the CA certificates are public token objects (protected by MACs). */
    boolean isPublicCACerts();

    /** The keys read from the auxiliary profile file. */
    List getAPFKeyInfo();

    int getEntrustProfileVersion();
}
