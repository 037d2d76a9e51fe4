package com.solrator.toolkit.exceptions;

import com.solrator.toolkit.util.Version;

/**
 * Base class for exceptions that carry an inner exception.
 */
public abstract class ExceptionWithInnerException extends Exception
{
  static
  {
    if (Version.JAVA_14_API_AVAILABLE)
    {
    }
  }

  /**
   * Cons up a new ExceptionWithInnerException instance.
   * 
   * @param message The error message for the exception.
   * @param cause The inner exception for the exception
   */
  public ExceptionWithInnerException(String message, Throwable cause)
  {
    super(message, cause);
  } // Constructor


  /**
   * Return the message plus the message from the inner-exception.
   *
   * @return the string formatted as: "Message: Cause's message".
   */
  public String getMessageChain()
  {
    // An empty message falls back to toString(). "Bad key" with cause "Not found" gives "Bad key:
    // Not found".
    String message = getMessage();
    if ((message == null) || (message.length() < 1))
      message = toString();

    Throwable cause = getCause();
    if (cause == null)
      return message;

    String causeMessage = cause.getMessage();
    if ((causeMessage == null) || (causeMessage.length() < 1))
      causeMessage = cause.toString();

    return message + ": " + causeMessage;
  } // getMessageChain()


  /**
   * The same chain for any throwable: its message (or toString()) and its cause's message.
   */
  public static String getMessageChain(Throwable t)
  {
    String message = t.getMessage();
    if ((message == null) || (message.length() < 1))
      message = t.toString();
    if (t.getCause() == null)
      return message;
    String causeMessage = t.getCause().getMessage();
    if ((causeMessage == null) || (causeMessage.length() < 1))
      causeMessage = t.getCause().toString();
    return message + ": " + causeMessage;
  } // getMessageChain(Throwable)


} // ExceptionWithInnerException
