/*
 * Unchecked SecurityException that carries no message and no cause.
 */
package com.solrator.toolkit.exceptions;

public class EntrustProviderMissingException extends SecurityException
{
  public EntrustProviderMissingException()
  {
  }
}
