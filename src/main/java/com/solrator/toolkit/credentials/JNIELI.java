/*
 * Bridges login, password change and logout to native single-login code and traces each call
 * before crossing into it. The static block initializes the single-login native side before any
 * instance method can reach a native call.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.JniInitializer;
import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserCancelledException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

final class JNIELI {
    private User m_user;
    private static TraceLog LOG;

    private native void nativeLogout ();

    private native void nativeChangePassword () throws UserFatalException, UserCancelledException;

    private native void nativeLogin (User user, ELIInformation eliInformation, String platform, String serverHost)
            throws UserFatalException, UserCancelledException;

    void logout () {
        LOG.trace("Logging out at ELI");
        this.nativeLogout();
    }

    void changePassword () throws UserFatalException, UserCancelledException {
        LOG.trace("Changing password at ELI");
        this.nativeChangePassword();
    }

    /**
     * Records the user, then passes a new ELIInformation to the native login and returns that same
     * object, so whatever the native side sets on it reaches the caller. If nativeLogin throws,
     * nothing is returned.
     */
    ELIInformation login (String platform, String serverHost, User user)
            throws UserFatalException, UserCancelledException {
        LOG.trace("Logging in at ELI");

        m_user = user;
        ELIInformation eliInformation = new ELIInformation();
        this.nativeLogin(user, eliInformation, platform, serverHost);
        return eliInformation;
    }

    static {

        // Initialization runs before LOG is assigned, and both happen when the class loads, so LOG
        // is set before any trace call.
        if (!JniInitializer.isSingleLoginInitialized()) {
            JniInitializer.initializeSingleLogin();
        }
        String CLASS = "com.solrator.toolkit.credentials.SingleLoginReader";
        final TraceLogFactory factoryInstance = TraceLogFactory.getInstance();
        // Traces from this class are logged under the SingleLoginReader class name and label.
        LOG = factoryInstance.getTraceLogInstance(CLASS, "SingleLoginReader");
    }

}
