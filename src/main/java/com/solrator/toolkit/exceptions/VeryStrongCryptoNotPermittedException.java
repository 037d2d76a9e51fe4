package com.solrator.toolkit.exceptions;

import com.solrator.toolkit.util.Version;

/**
 * <p>Exception to indicate that a very strong algorithm is not permitted by the
 *    JCE because the JCE Unlimited Strength Jurisdiction Policy files have not
 *    been installed.
 */

public class VeryStrongCryptoNotPermittedException extends java.lang.SecurityException
{
  /**
   * <p>Construct an exception object based upon an algorithm name.
   *
   * @param algorithmName The very-strongly encrypted algorithm requested.
   */
  public VeryStrongCryptoNotPermittedException(String algorithmName)
  {
    // The message names the rejected algorithm and includes Version.JAVA_ENV_INFO for the running
    // Java environment.
    super("The JCE Unlimited Strength Jurisdiction Policy files have not been installed; "
      + "'" + algorithmName + "' is not being permitted by the JCE (" + Version.JAVA_ENV_INFO + ")");
  }
}
