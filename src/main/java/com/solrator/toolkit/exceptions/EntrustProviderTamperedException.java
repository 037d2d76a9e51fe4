package com.solrator.toolkit.exceptions;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * <p>Exception to indicate that the Entrust Provider has been tampered with:
 *    an implementation for a supported algorithm could not be found.
 */

public class EntrustProviderTamperedException extends SecurityException
{
  /**
   * innerException must not be null, because its toString() is part of the message. One overload
   * exists for each lookup exception.
   */
  public EntrustProviderTamperedException(String algorithmName, NoSuchAlgorithmException innerException)
  {
    super("The Entrust JCA/JCE " + "cryptographic service provider has been tampered with: " + "An implementation for a supported "
      + algorithmName + " algorithm could not be found: " + innerException.toString());
  }

  public EntrustProviderTamperedException(String algorithmName, NoSuchPaddingException innerException)
  {
    super("The Entrust JCA/JCE " + "cryptographic service provider has been tampered with: " + "An implementation for a supported "
      + algorithmName + " algorithm could not be found: " + innerException.toString());
  }
}
