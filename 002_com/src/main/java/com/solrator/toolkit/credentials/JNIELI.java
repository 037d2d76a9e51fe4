/*
 * Wraps the native SingleLogin calls for login, password change and logout, with each call traced
 * first. The static block loads the library once per JVM if JniInitializer has not already done
 * so, before any native method can run.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.JniInitializer;
import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserCancelledException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

final class JNIELI {

  private static TraceLog traceLog;

  static {
    if (!JniInitializer.isSingleLoginInitialized()) {
      // load the SingleLogin library
      JniInitializer.initializeSingleLogin();
    }

    // Traces under the SingleLoginReader logger name, so these messages appear with that reader's
    // output.
    traceLog = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.credentials.SingleLoginReader", "SingleLoginReader");
  }

  private User user;

  /**
   * Keeps appUser on this instance, then lets the native code fill a fresh ELIInformation, which
   * is returned; the declared exceptions come from the native side.
   */
  ELIInformation login(String userName,
      String password,
      User appUser)
  throws UserCancelledException, UserFatalException
  {
    traceLog.trace("Logging in at ELI");
    user = appUser;
    ELIInformation eliInfo = new ELIInformation();
    nativeLogin(appUser, eliInfo, userName, password);
    return eliInfo;
  }

  void changePassword()
  throws UserCancelledException, UserFatalException
  {
    traceLog.trace("Changing password at ELI");
    nativeChangePassword();
  }

  void logout()
  {
    traceLog.trace("Logging out at ELI");
    nativeLogout();
  }

  private native void nativeLogin(User appUser, ELIInformation eliInfo, String userName, String password)
  throws UserCancelledException, UserFatalException;


  private native void nativeChangePassword()
  throws UserCancelledException, UserFatalException;


  private native void nativeLogout();

}
