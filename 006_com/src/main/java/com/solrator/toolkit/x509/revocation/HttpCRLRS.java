package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.util.net.HttpConnection;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessControlException;
import java.security.cert.CRLException;
import java.util.Collection;
import java.util.Enumeration;

/**
 * The HttpCRLRS class implements an HTTP based revocation store and/or cache
 * from which CRLs can be retrieved.
 * <P>
 * CRLs are downloaded from the CRL Distribution Points that are given as
 * HTTP URLs.
 *
 * @see #DEFAULT_RECEIVE_TIMEOUT
 */
public final class HttpCRLRS extends RevocationStore {

  /**
   * Buffer size.
   */
  private static final int BUFFER_SIZE = 4096;

  /**
   * Used as both the connect and the read timeout of every download, in milliseconds. It is never
   * negative once set through setReceiveTimeout.
   */
  private int receiveTimeout;

  String getLogPrefix() {
    return "HttpCRLRS";
  } //End of getLogPrefix method


  /**
   * Default value for HTTP response receive timeout. In milliseconds.
   */
  public static final int DEFAULT_RECEIVE_TIMEOUT = 10000;

  /**
   * Creates an HTTP revocation store.
   *
   * @param validationInfo
   *          is the ValidationInfo used during the validation.
   */
  public HttpCRLRS(ValidationInfo validationInfo) {
    super(validationInfo);
    int receiveTimeout = DEFAULT_RECEIVE_TIMEOUT;
    // If any link in the settings chain is missing (client settings, user or config), a
    // NullPointerException is thrown and the default of 10000 ms is kept.
    try {
    	receiveTimeout = validationInfo.getClientSettings().getUser().getUserConfigSettings().getHttpCRLReceiveTimeout();
    	
    } catch (NullPointerException ex) {	    		
    	receiveTimeout = DEFAULT_RECEIVE_TIMEOUT;
    }	
    this.receiveTimeout = receiveTimeout;
  }

  /**
   * Gets the receive timeout for http requests
   *
   * @return
   *       The receive timeout for http requests
   */
  public int getReceiveTimeout() {
    return this.receiveTimeout;
  }

  /**
   * Sets the receive timeout for http requests
   *
   * @param newValue
   *        The new value of the receive timeout for http requests
   */
  public void setReceiveTimeout(int newValue) {

    // Negative values are clamped to 0 rather than rejected.
    if (newValue < 0)
      this.receiveTimeout = 0;
    else
      this.receiveTimeout = newValue;
  }

  /**
   * This method adds the first CRL that can be retrieved from an HTTP CRL
   * Distribution Point into the crls collection. The crl parameter is ignored.
   *
   * @param crls
   *          is the collection into which new X509CRL objects are placed.
   * @param crl
   *          is ignored.
   * @param crlDPNames
   *          is the GeneralNames object representing all of the CRL
   *          Distribution Points.
   *          <p/>
   *          Processes the crlDPNames checking if any of the values is an http
   *          url. If found, a new InternalX509CRL object is instantiated and
   *          added to the crls collection.
   *
   * @return the first CRL Distribution point name from the crlDPNames that
   *         resulted in a CRL actually being returned.
   */
  protected GeneralName getCrlsByType(Collection crls, CRLType crl,
      iaik.asn1.structures.GeneralNames crlDPNames) {

    // With no directory the user is treated as offline, so no download is attempted and null is
    // returned.
    if (m_validationInfo.getDirectory() == null) {
      if (LOG.isBasicTraceEnabled())
        traceMessage(new StringBuffer()
            .append("No Directory (user is offline); HTTP")
            .append(" based revocation store will not be searched")
            .append(" for CRLs").toString());
      return null;
    }

    // Distribution points are tried in order. The first one that yields a parseable CRL ends the
    // search, so later points are never contacted.
    for (Enumeration geNames = crlDPNames.getNames(); geNames.hasMoreElements();) {
      URL url = null;
      GeneralName geName = (GeneralName) geNames.nextElement();
      if (geName.getType() != GeneralName.uniformResourceIdentifier) {
        continue;
      }
      try {
        url = new URL((String) geName.getName());
      }
      catch (MalformedURLException e) {
        continue;
      }

      // The scheme test ignores case and accepts only plain "http"; any other scheme, including
      // "https", is skipped.
      if (url.getProtocol().equalsIgnoreCase("http")) {
        if (LOG.isBasicTraceEnabled())
          traceMessage(new StringBuffer()
              .append("CRL Distribution point name represents an HTTP URL '")
              .append(url).append("'").toString());
      }
      else
        continue;

      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) url.openConnection();
      }
      catch (IOException e) {
        if (LOG.isBasicTraceEnabled())
          traceException("Unable to create a connection to the HTTP URL", e);
        continue;
      }
      catch (ClassCastException e) {
        // Reached when the URL handler returns a connection that is not an HttpURLConnection.
        continue;
      }
      catch (AccessControlException e) {
        if (LOG.isBasicTraceEnabled())
          traceException(new StringBuffer().append("AccessControlException was thrown with message: ").append(e.getMessage()).toString(), e);
        continue;
      }
      connection
          .setRequestProperty(
              "accept",
              "application/pkix-crl, application/octet-stream, text/plain, text/html, text/*, application/*");
      // Caching is turned off so that each call asks the server again instead of reusing a stored
      // response.
      connection.setUseCaches(false);
 
      HttpConnection httpCon = new HttpConnection();
      httpCon.setConnectTimeout(getReceiveTimeout());
      httpCon.setReadTimeout(getReceiveTimeout());
      byte[] certsData = null;
      try {
        certsData = httpCon.get(connection);

      }
      catch (IOException ioe) {
        LOG.trace(new StringBuffer().append("IOException thrown with the following message: ").append(ioe.getMessage()).toString());
        continue;
      }
      finally {
        // The connection is released whether the download succeeded or failed.
        connection.disconnect();
      }
      
      InternalX509CRL tmpCRL = null;
      try {
        tmpCRL = new InternalX509CRL(certsData);
      }
      catch (CRLException crle) {
        if (LOG.isBasicTraceEnabled())
          traceException(
              "An error occurred while loading the CRL from the HTTP URL distribution point;"
                  + " the data retrieved does not represent an X.509 CRL", crle);
        continue;
      }

      // Only the CRL from this distribution point is added; the crl parameter plays no part.
      crls.add(tmpCRL);
      return geName;
    }
    return null;
  } //End of getCrlsByType method

    /**
     * Retrieve the name of the revocation store for error reporting.
     *
     * @return The name of this revocation store.
     */
    protected String getName()
    {
        return "HTTP revocation store";
    }
}
