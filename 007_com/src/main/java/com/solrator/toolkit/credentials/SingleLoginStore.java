/*
 * Credential handler for single login mode that hands every password change to the JNIELI object
 * and refuses to write a store; apply always throws and process ignores its key.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserCancelledException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * Credential handler used in Entrust Entelligence single login mode.
 * Password changes are passed on to ELI.
 */
final class SingleLoginStore
  extends CredentialHandler {

  private JNIELI eli;

  void authenticate(SecureStringBuffer oldPassword, SecureStringBuffer newPassword)
    throws UserFatalException {
    
    try {
      eli.changePassword();
    }
    catch (UserCancelledException uce) {
      // Cancellation becomes a fatal error without the original exception attached.
      throw new UserFatalException("User cancelled the password change!");
    }
  }

  boolean isComplete() {
    return false;
  }

  void apply(CredentialSession credentialStore)
    throws UserFatalException {
      
    throw new UserFatalException("Cannot write a Digital Identity store in single login mode.");
  }
  
  void process(KeyInfo ki) {}
 
  int getState() {
    // Returns the constant 5.
    return 5;
  }

  public SingleLoginStore(JNIELI eli) {
    this.eli = eli;
  }
}
