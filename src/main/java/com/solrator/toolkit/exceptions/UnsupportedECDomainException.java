/*
 * Exception whose message is composed from a rejected key size or domain name, or given directly
 * with a cause.
 */
package com.solrator.toolkit.exceptions;

public class UnsupportedECDomainException extends ExceptionWithInnerException
{
  public UnsupportedECDomainException(int keySize)
  {
    // For example 521 gives "No supported EC domain has a key size of 521 bits".
    super("No supported EC domain has a key size of " + keySize + " bits", null);
  }

  public UnsupportedECDomainException(String domainName)
  {
    super("The EC domain '" + domainName + "' is not supported", null);
  }

  public UnsupportedECDomainException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
