package com.solrator.toolkit.exceptions;

/**
 * <p>Exception to indicate that the requested algorithm cannot be used
 *    by the Entrust Provider.
 */

public class DisallowedAlgorithmException extends java.lang.SecurityException
{
  public DisallowedAlgorithmException(String algorithmName)
  {
    super(algorithmName);
  }

  public DisallowedAlgorithmException(String algorithmName, Exception innerException)
  {
    // "RC2" with a null inner exception gives "RC2"; otherwise ": " and the inner exception's
    // toString() are appended.
    super(algorithmName + (innerException == null ? "" : ": " + innerException.toString()));
  }
}
