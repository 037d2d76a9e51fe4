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
 * This class is used by Toolkit Cert Validation to retrieve and parse CRLs from HTTP URL's specified in the CRL Distribution Point
 * of certificates. Each distribution point name that is an HTTP URL is tried in turn until a valid CRL is retrieved.
 */

public final class HttpCRLRS extends RevocationStore {

  private final static int BUFFER_SIZE = 4096;

  /**
   * Used for both the connect and the read timeout when the user settings give no value.
   */
  public static final int DEFAULT_RECEIVE_TIMEOUT = 10000;

  private int receiveTimeout;

  @Override
  String getStoreId() {
    return "HttpCRLRS";
  }

  public HttpCRLRS(ValidationInfo vInfo) {
    super(vInfo);
    try {
      // A null anywhere in this chain, including a null vInfo, falls back to the default.
      receiveTimeout = vInfo.getClientSettings().getUser().getUserConfigSettings().getHttpCRLReceiveTimeout();
    }
    catch (NullPointerException e) {// settings not available
      receiveTimeout = HttpCRLRS.DEFAULT_RECEIVE_TIMEOUT;
    }
  }

  public int getReceiveTimeout() {
    return receiveTimeout;
  }

  public void setReceiveTimeout(int timeout) {
    // Negative timeouts are clamped to zero.
    if (timeout < 0) {
      receiveTimeout = 0;
    }
    else {
      receiveTimeout = timeout;
    }
  }

  @Override
  protected GeneralName getCrlsByType(Collection crlList, CRLType crlType, GeneralNames distPointNameList) {
    // Without a directory the user is offline; only search if offline lookup is enabled
    if ((m_validationInfo == null || m_validationInfo.getDirectory() == null) && m_enableOfflineLookup == false) {
      if (traceLog.isBasicTraceEnabled()) {
        trace("No Directory (user is offline); HTTP based revocation store will not be searched for CRLs");
      }
      return null;
    }
    Enumeration distribNamesE = distPointNameList.getNames();
    while (distribNamesE.hasMoreElements()) {
      GeneralName basicName = (GeneralName) distribNamesE.nextElement();
      // Only URI names are considered; other general name types are skipped.
      if (basicName.getType() != GeneralName.uniformResourceIdentifier) {
        continue; // only URIs can be handled by this store
      }
      URL httpURL = null;
      try {
        httpURL = new URL((String) basicName.getName());
      }
      catch (MalformedURLException mue) {
        continue; // skip to the next general name
      }
      // The protocol must be http, ignoring case, so https and ldap URIs are skipped here.
      if ("http".equalsIgnoreCase(httpURL.getProtocol()) == false) {
        continue;
      }

      if (traceLog.isBasicTraceEnabled()) {
        trace("CRL Distribution point name represents an HTTP URL '" + httpURL + "'");
      }

      HttpURLConnection conn = null;
      try {
        conn = (HttpURLConnection) httpURL.openConnection();
      }
      catch (java.io.IOException ioe) {
        if (traceLog.isBasicTraceEnabled()) {
          trace("Unable to create a connection to the HTTP URL", ioe);
        }
        continue; // try again with another distribution point name
      }
      catch (ClassCastException e) {
        continue;
      }
      catch (AccessControlException e) {
        if (traceLog.isBasicTraceEnabled()) {
          trace("AccessControlException was thrown with message: " + e.getMessage(), e);
        }
        continue; // try again with another distribution point name
      }

      conn.setRequestProperty("accept",
          "application/pkix-crl, application/octet-stream, text/plain, text/html, text/*, application/*");
      // Turns off the URL connection cache so the CRL is fetched fresh.
      conn.setUseCaches(false);
      HttpConnection connection = new HttpConnection();
      // One value bounds both connecting and reading.
      connection.setConnectTimeout(getReceiveTimeout());
      connection.setReadTimeout(getReceiveTimeout());
      byte[] encodedResults = null;
      try {
        encodedResults = connection.get(conn);
      }
      catch (IOException e) {
        traceLog.trace("IOException thrown with the following message: " + e.getMessage());
        continue; // try with the next distribution point
      }
      finally {
        // The connection is released whether the read succeeded or failed.
        conn.disconnect();
      }
      CRLHolder crlHolder = null;
      try {
        // Unlike the directory store, this store takes only one CRL per call: the first one that
        // parses ends the search.
        crlHolder = new CRLHolder(encodedResults);
      }
      catch (CRLException e) {
        if (traceLog.isBasicTraceEnabled()) {
          trace("An error occurred while loading the CRL from the HTTP URL distribution point; " +
              "the data retrieved does not represent an X.509 CRL", e);
        }
        continue; // not a valid CRL, try with another distribution point
      }
      crlList.add(crlHolder);
      return basicName; // a CRL was found so return the name
    }
    return null;
  }

  @Override
  protected String getName() {
    return "HTTP revocation store";
  }
}
