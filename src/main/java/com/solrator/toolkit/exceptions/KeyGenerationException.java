package com.solrator.toolkit.exceptions;

import java.security.KeyException;

/**
 * Exception that indicates a failure while generating a key.
 */
public class KeyGenerationException extends KeyException
{
  /**
   * Being a KeyException, it is also caught by handlers for GeneralSecurityException.
   */
  public KeyGenerationException()
  {
  } // Constructor


  public KeyGenerationException(String message)
  {
    super(message);
  } // Constructor


  public KeyGenerationException(String message, Throwable cause)
  {
    super(message, cause);
  } // Constructor


} // KeyGenerationException
