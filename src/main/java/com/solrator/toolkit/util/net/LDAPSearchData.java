package com.solrator.toolkit.util.net;

import com.solrator.toolkit.x509.LdapDirectory;

/**
 * The outcome of one directory search: the attribute values found (null if none), the directory
 * searched, the attribute type, the directory key (host:port of an LDAP URL, or null) and the DN.
 */
public class LDAPSearchData {

    private final byte[][] ldapData;
    private final LdapDirectory directory;
    private final LDAPAttributeType attributeType;
    private final String directoryKey;
    private final String dn;

    public LDAPSearchData(byte[][] ldapData, LdapDirectory directory, LDAPAttributeType attributeType,
        String directoryKey, String dn) {
        this.ldapData = ldapData;
        this.directory = directory;
        this.attributeType = attributeType;
        this.directoryKey = directoryKey;
        this.dn = dn;
    }

    /** The attribute values found, or null. */
    public byte[][] getLdapData() {
        return ldapData;
    }

    public LdapDirectory getDirectory() {
        return directory;
    }

    public LDAPAttributeType getAttributeType() {
        return attributeType;
    }

    public String getDN() {
        return dn;
    }

    /** The key a failed search is remembered under: attribute type, directory key and DN. */
    public String getInvalidSearchKey() {
        return attributeType + "|" + directoryKey + "|" + dn;
    }
}
