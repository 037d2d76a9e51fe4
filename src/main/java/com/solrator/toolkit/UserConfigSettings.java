package com.solrator.toolkit;

import com.solrator.toolkit.util.IniFile;

/**
 * A user's connection settings: receive timeouts (milliseconds) for LDAP and HTTP fetches and
 * whether revocation checking may open its own directory connection. Read from the 'Entrust
 * Settings' section of the user's connection file when one is given; defaults otherwise.
 */
public class UserConfigSettings {

    private static final String SECTION = "Entrust Settings";

    private int ldapReceiveTimeout = 30000;
    private int httpReceiveTimeout = 30000;
    private int httpCRLReceiveTimeout = 30000;
    private boolean rsInternalDirCreateEnabled = true;

    public UserConfigSettings() {
    }

    UserConfigSettings(IniFile ini) {
        ldapReceiveTimeout = ini.getInt(SECTION, "LDAPReceiveTimeout", ldapReceiveTimeout);
        httpReceiveTimeout = ini.getInt(SECTION, "HttpReceiveTimeout", httpReceiveTimeout);
        httpCRLReceiveTimeout = ini.getInt(SECTION, "HttpCRLReceiveTimeout", httpCRLReceiveTimeout);
        rsInternalDirCreateEnabled = !"0".equals(ini.getString(SECTION, "RSInternalDirCreate", "1"));
    }

    public int getLDAPReceiveTimeout() {
        return ldapReceiveTimeout;
    }

    public int getHttpReceiveTimeout() {
        return httpReceiveTimeout;
    }

    public int getHttpCRLReceiveTimeout() {
        return httpCRLReceiveTimeout;
    }

    public boolean isRSInternalDirCreateEnabled() {
        return rsInternalDirCreateEnabled;
    }
}
