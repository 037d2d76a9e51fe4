/*
 * ArchiveException subtype whose cause constructor keeps only Exception causes, turning any Error
 * into null.
 */
package com.solrator.toolkit.exceptions;

public class ArchiveAlgorithmException extends ArchiveException
{
  public ArchiveAlgorithmException(String message)
  {
    super(message);
  }

  public ArchiveAlgorithmException(String message, Throwable cause)
  {
    super(message, cause instanceof Exception ? (Exception) cause : null);
  }
}
