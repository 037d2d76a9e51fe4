/*
 * Supplies a JNDI environment map whose single entry names an LDAP socket factory class under
 * java.naming.ldap.factory.socket, so connections built from it use that factory.
 * removeSocketFactory takes that entry back out of a caller's map.
 */
package com.solrator.toolkit.x509.directory;

import java.util.Hashtable;
import java.util.Map;

/**
 * An internal class for adding LDAPS related properties to the JNDI
 * environment.
 */
class LDAPSEnvironment extends LdapSettings {

    private String socketFactoryName = "com.solrator.toolkit.x509.directory.EntrustSSLSocketFactory";
    private final static String socketFactoryProperty = "java.naming.ldap.factory.socket";

    Map getEnvironment() {
        Map<String, String> map = new Hashtable<String, String>();
        map.put(socketFactoryProperty, socketFactoryName);
        return map;
    }

    String getFactoryClassName() {
        return (null);
    }

    /**
     * The given name replaces the default only when the class loads and is assignable to
     * SSLSocketFactory; an unknown or unrelated name is ignored and the default stays.
     */
    LDAPSEnvironment(String socketName) {
        if (socketFactoryClass == null) {
            socketFactoryClass = loadClass("javax.net.ssl.SSLSocketFactory");
        }

        try {
            if (socketFactoryClass.isAssignableFrom(Class.forName(socketName))) {
                this.socketFactoryName = socketName;
            }
        }
        catch (ClassNotFoundException _ex) {}
    }

    Map removeSocketFactory(Map map1) {
        map1.remove(socketFactoryProperty);

        return map1;
    }

    static Class socketFactoryClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
