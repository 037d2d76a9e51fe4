/*
 * Lists the token details TokenWriter reads by casting its credential: library connection, JNI
 * binding, slot, session handle, certificate visibility, profile version and APF key info.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

import java.util.List;

interface WriterSettings
{
    public int getEntrustProfileVersion();

    public List getAPFKeyInfo();

    public boolean isPublicCACerts();

    public boolean isPublicUserCerts();

    public long getSlotId();

    public long getSessionHandle();

    public JNIPKCS11 getJNIP11();

    public PKCS11LibraryConnection getP11LibConn();
}
