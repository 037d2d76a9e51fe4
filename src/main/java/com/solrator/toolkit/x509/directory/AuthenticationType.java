package com.solrator.toolkit.x509.directory;

import java.util.Map;

/**
 * How a directory connection is made or authenticated beyond a simple bind (a Kerberos bind, a
 * connection through the SMProxy): the JNDI environment entries it adds over the connection's own.
 */
public abstract class AuthenticationType extends ConnectionEnvironment {

    /** The realm the connection authenticates in, if any. */
    String getRealm() {
        return null;
    }

    /** Takes the entries this type adds out of the given environment and returns it. */
    Map replaceEnvironment(Map environment) {
        environment.keySet().removeAll(getEnvironment().keySet());
        return environment;
    }

    String getFactoryName() {
        return null;
    }

    Map removeFactory(Map environment) {
        return replaceEnvironment(environment);
    }
}
