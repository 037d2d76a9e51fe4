package com.solrator.toolkit.x509;

import iaik.x509.X509CRL;

import java.security.PrivateKey;
import java.security.cert.CRLException;
import java.security.cert.X509Certificate;

import javax.naming.NamingException;

/**
 * A directory that certificates and CRLs are read from: an LDAP server (JNDIDirectory), a list of
 * them (MultipleDirectories) or an HTTP proxy for one (HttpDirectoryClient).
 */
public interface LdapDirectory {

    /**
     * The values of an attribute of an entry.
     * @param dn the entry's distinguished name
     * @param attrName the attribute, e.g. "cACertificate;binary"
     * @return the values, or null if the entry or attribute is not there
     */
    byte[][] getAttr(String dn, String attrName) throws NamingException;

    /**
     * The CRLs of an entry: the authority revocation lists when authority is true, else the
     * certificate revocation lists.
     */
    X509CRL[] getCRLs(String dn, boolean authority) throws NamingException, CRLException;

    /** Whether the directory can be reached. */
    boolean isAvailable();

    /** The certificates and key used to authenticate to the directory, where it asks for them. */
    void setClientCredentials(X509Certificate clientCert, X509Certificate trusted, PrivateKey key);
}
