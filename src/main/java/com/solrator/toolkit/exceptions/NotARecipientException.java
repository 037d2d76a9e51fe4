package com.solrator.toolkit.exceptions;

import java.io.IOException;

/**
 * The user is not among the recipients of an encrypted message; raised while the message is
 * read, hence an IOException.
 */
public class NotARecipientException extends IOException
{
  public NotARecipientException()
  {
  }

  public NotARecipientException(String message)
  {
    super(message);
  }
}
