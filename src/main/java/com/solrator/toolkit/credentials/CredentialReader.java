/*
 * Base class for credential readers: constructing one registers the security providers through
 * Initializer, and checkPwd hands the password check to the package-visible verifier, which starts
 * as null and must be assigned before checkPwd is called.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.security.cert.CertificateException;

public abstract class CredentialReader {

    AbstractCredentialReader verifier = null;

    public CredentialReader() {
        // set the providers
        Initializer iFactoryLoader = Initializer.getInstance();
        iFactoryLoader.setProviders();
    }

    public void checkPwd(User user, SecureStringBuffer pwd) throws UserBadPasswordException, CertificateException {
        verifier.checkPassword(user, pwd);
    }

    public abstract String getType();

    AbstractCredentialReader getVerifier() {
        return verifier;
    }
}
