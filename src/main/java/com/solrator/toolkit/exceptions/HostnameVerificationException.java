package com.solrator.toolkit.exceptions;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * The peer's certificate does not name the host that was connected to.
 */
public class HostnameVerificationException extends SSLPeerUnverifiedException
{
  public HostnameVerificationException(String message, String hostname, SSLSession session)
  {
    super(message + "'");
  }
}
