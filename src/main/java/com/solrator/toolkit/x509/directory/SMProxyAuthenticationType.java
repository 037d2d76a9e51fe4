/*
 * Builds JNDI LDAP environment entries that route connections through a proxy socket factory,
 * plain or SSL as chosen at construction; getEnvironment puts the factory class under the JNDI
 * socket-factory key and clearEnvironment removes it.
 */
package com.solrator.toolkit.x509.directory;

import java.util.Hashtable;
import java.util.Map;

class SMProxyAuthenticationType extends AuthenticationType {
    public SMProxyAuthenticationType(boolean ssl) {
        // choose the socket factory according to whether SSL is used
        if (ssl) {
            socketFactoryClassName =
                "com.solrator.toolkit.smproxy.SMProxySSLSocketFactory";
        } else {
            socketFactoryClassName =
                "com.solrator.toolkit.smproxy.SMProxySocketFactory";
        }

    }
    String getName() {
        return null;
    }

    Map getEnvironment() {
        Map env = new Hashtable();
        env.put("java.naming.ldap.factory.socket", socketFactoryClassName);
        return env;
    }

    Map clearEnvironment(Map env) {
        // Only this key is removed; the caller's map is changed in place and returned.
        env.remove("java.naming.ldap.factory.socket");
        return env;
    }
    private String socketFactoryClassName;
}
