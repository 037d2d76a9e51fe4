package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.util.net.HttpConnection;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.structures.GeneralName;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.util.HashMap;

/**
 *  Facilitates finding X509 certificate information using the HTTP URL
 *  supplied by a GeneralName
 */
public class HTTPCS extends CertificateStore
{

  /**
   * Holds the connection of the most recent uncached lookup. Each fetch replaces it, so findCerts
   * calls on one instance share this field.
   */
  HttpURLConnection connection;

  /**
   *  The default constructor
   */
  public HTTPCS()
  {
    super();
    // Both timeouts are in milliseconds and are handed to HttpConnection. The value 10000 is also
    // the fallback when ValidationInfo has no settings.
    this.connectTimeout = 10000;
    this.readTimeout = 10000;
  }//contructor ends

  /**
   *  The constructor that uses a ValidationInfo object
   *
   * @param validationInfo supplies the HTTP timeout settings
   */
  public HTTPCS(ValidationInfo validationInfo)
  {
    super();
    // With a null ValidationInfo nothing is assigned, so both timeouts keep the int default of 0
    // rather than 10000.
    if (validationInfo != null)
    {
      try
      {
        // A null anywhere along this settings chain jumps to the catch below, which sets both
        // timeouts to 10000 ms.
        this.readTimeout = validationInfo.getClientSettings().getUser()
            .getUserConfigSettings().getHttpReceiveTimeout();
        this.connectTimeout = validationInfo.getClientSettings().getUser()
            .getUserConfigSettings().getHttpReceiveTimeout();
      }
      catch (NullPointerException e)
      {
        log.trace("HTTPS():  No timeout values found in ValidationInfo, "
            + "using default value of 10000 ms", TraceLevel.FINEST);
        this.readTimeout = 10000;
        this.connectTimeout = 10000;
      }
    }
  }//contructor ends

  /**
   *  Not supported by this store; always returns null
   */
  @Override
  public CertificateSet findCerts(Principal p)
      throws CertificationException
  {
    return null;
  }//findCerts ends

  /**
   *  Find the certificates using the GeneralName passed in via the
   *  <code>identifier</code> parameter.
   *
   * @param  identifier  a GeneralName specifiying certificate information within
   *      an X509 Certificate.
   * @exception  CertificationException
   * @return the certificates found at the HTTP URL, or null if none
   */
  @Override
  public CertificateSet findCerts(GeneralName identifier)
      throws CertificationException
  {
    // if GeneralName not type URI, don't try it as a distribution point
    if (identifier.getType() != GeneralName.uniformResourceIdentifier)
    {
      return null;
    }

    // the general name contains a URI...
    // try using it as a url      
    URL myURL = null;
    try
    {
      myURL = new URL((String) identifier.getName());
    }
    catch (MalformedURLException e)
    {
      // the location could not be used as a URL...
      // its probably not a distribution point.
      // try the next GeneralName in the list, if any.
      log.trace("The location could not be resolved to a valid URL '" + identifier.getName() + "'");
      return null;
    }//catch
    // Only plain http is fetched (the check ignores case, so "HTTP" passes). https and other
    // schemes return null without any request.
    if (!"http".equalsIgnoreCase(myURL.getProtocol()))
    {
      // Not an Http URL, so quit trying.
      return null;
    }//if
    log.trace("Certificate Issuer point name represents an HTTP URL '" + myURL + "'");

    // The cache is read even when caching is disabled. A cached null, from a URL whose data did
    // not parse, also counts as a hit and is not fetched again.
    if (certificateCache.containsKey(myURL))
    {
      log.trace("This URL has already been searched... ");
      return (CertificateSet) certificateCache.get(myURL);
    }//if

    try
    {
      // cast the URLconnection to an HttpURLConnection
      this.connection = (HttpURLConnection) myURL.openConnection();
    }
    catch (IOException io)
    {
      log.trace("Unable to create a connection to the HTTP URL: " + io.getMessage(), io);
      // Failing to open or read the connection throws, whereas unparseable data only yields null.
      throw new CertificationException(io.getMessage());
    }
    catch (ClassCastException ccE)
    {
      // not an HTTP connection
      return null;
    }
    // The accept list is broad because the body is parsed by its content, never by its declared
    // content type.
    String acceptTypes = "application/pkix-cert, " + "application/pkcs7-mime, "
        + "application/octet-stream, text/plain, text/html, " + "text/*, application/*";
    this.connection.setRequestProperty("accept", acceptTypes);
    // the connection's cache is not used
    this.connection.setUseCaches(false);

    //use the HttpConnection class to access the data
    HttpConnection httpCon =
        new HttpConnection(this.connectTimeout, this.readTimeout);
    byte[] data = null;
    try
    {
      //just use the get() method to get the data
      data = httpCon.get(this.connection);
    }
    catch (java.io.IOException ioE)
    {
      log.trace("IOException thrown with the following message: " + ioE.getMessage());
      throw new CertificationException(ioE.getMessage());
    }

    // otherwise, the response was successfully read.
    CertificateSet theSet = parseCertificates(data, myURL.getFile());

    // cache the result for this URL if caching is enabled
    if (this.cacheEnabled)
    {
      // A null result is stored as well, so a URL that gave no certificates is not refetched until
      // clearCache.
      this.certificateCache.put(myURL, theSet);
    }

    return theSet;
  }//findCerts ends


  /**
   *  Parse the byte array on return from an HTTP stream
   */
  private CertificateSet parseCertificates(byte data[], String fileName)
  {

    // try using it as a certificate
    X509Certificate cert = null; // try generating an X509Cert from the response
    X509Certificate[] pkcsCerts = null; // try generating a PKCS7CertList from the response
    CertificateSet theSet = null; // CertificateSet to return

    // The URL path picks which format is tried first, and each format falls back to the other. Any
    // path containing ".cer" or ".crt" anywhere starts as a single certificate, so "/a.cer.p7c" is
    // read that way. Everything else starts as a PKCS#7 list.
    if (data == null)
    {
      log.trace("Cannot parse response because no data was provided");
      return null;
    }
    // test to see if this URL is a single certificate file
    boolean isPkcs7File = false;

    // test based on the filename
    if (fileName != null && (fileName.indexOf(".cer") != -1 || fileName.indexOf(".crt") != -1))
    {
      // appears to be a x509
      log.trace("Looks like a X509Cert file.", TraceLevel.FINEST);
      isPkcs7File = false;
    }//if
    else
    {
      // looks like a p7c file
      isPkcs7File = true;
    }//else

    // read the Certificates
    if (isPkcs7File) // attempt to load Certificates using PKCS7CertList
    {
      try
      {
        log.trace("Attempting to read as a P7C file...", TraceLevel.FINEST);
        // Any exception here falls through to single-certificate parsing. That includes reflection
        // failures when the PKCS#7 class cannot be loaded, and a null list failing at the length
        // trace.
        pkcsCerts = parsePkcs7Certificates(new ByteArrayInputStream(data));
        log.trace("Certs read: " + pkcsCerts.length, TraceLevel.FINEST);
      }//try
      catch (Exception e)
      {
        // the data retrieved does not represent a PKCS7CertList
        log.trace("PKCSParsingException thrown when trying to decode certs: " + e.getMessage());
        // try Certificate directly
        try
        {
          cert = new X509Certificate(data);
        }//try
        catch (CertificateException ce)
        {
          // the data does not represent an X.509 Certificate
          log.trace("An error occurred while loading the Certificate from the HTTP URL distribution point; "
              + "the data retrieved does not represent an X.509 Certificate: " + ce.getMessage());
          // Reaching here means neither format could be parsed.
          return null;
        }// catch ends
      }// catch ends
    }//if
    else // attempt to load a Certificate using X509Certificate
    {
      try
      {
        cert = new X509Certificate(data);
      }// try ends
      catch (CertificateException ce)
      {
        // the data does not represent a Certificate
        log.trace("An error occurred while loading the Certificate from the HTTP URL distribution point; "
            + "the data retrieved does not represent an X.509 Certificate: " + ce.getMessage());

        // try PKCS7CertList
        try
        {
          log.trace("Attempting to read as a P7C file...");
          pkcsCerts = parsePkcs7Certificates(new ByteArrayInputStream(data));
          log.trace("Certs read: " + pkcsCerts.length);
        }//try
        catch (Exception e)
        {
          log.trace("PKCSParsingException thrown when trying to decode certs: " + e.getMessage());
          return null;
        }// catch ends
      }// catch ends
    }//else

    // check the data of the single Certificate
    if (cert != null)
    {
      theSet = new CertificateSet(new X509Certificate[] { cert });
    }//if

    // check the data of the Multiple Certificates
    if (pkcsCerts != null)
    {
      // At this point exactly one of cert and pkcsCerts is non-null, because every path where both
      // stay null has already returned.
      theSet = new CertificateSet(pkcsCerts);
    }//if

    return theSet;
  }//parseCertificates ends

  /**
   * Stores the x.509 certificates found at the http distribution point.
   */
  private HashMap<URL, CertificateSet> certificateCache = new HashMap<>();

  /**
   * A flag that determines whether the cache will be used to retrieve
   * certificate information.  When this is <code>true</code> certificates
   * fetched via this agent will be cached for later use.  The cache will
   * be checked before a request is sent out over the wire to retrieve a cert.
   * When this value is <code>false</code> the cache contents will still be
   * checked but new Certificates will not be added to the cache.
   */
  private boolean cacheEnabled = true;

  int readTimeout;
  int connectTimeout;

  /**
   *  parse the certificate
   */
  private X509Certificate[] parsePkcs7Certificates(InputStream inStream)
      throws ClassNotFoundException, SecurityException,
      NoSuchMethodException, IllegalArgumentException,
      InstantiationException, IllegalAccessException,
      InvocationTargetException
  {

    X509Certificate[] certArray = null;

    // The class is looked up at run time, so this file has no compile-time dependency on it. If it
    // is absent, the ClassNotFoundException is caught by the caller like any other parse failure.
    Class<?> classPKCS7CertList = Class.forName("iaik.pkcs.PKCS7CertList");

    Constructor<?> cons = classPKCS7CertList
        .getConstructor(new Class[] { InputStream.class });
    Object pkcs7CertList = cons.newInstance(new Object[]{inStream});
    Method getCertificateList = pkcs7CertList.getClass()
        .getMethod("getCertificateList", new Class[]{});
    Object list = getCertificateList.invoke(pkcs7CertList);
    // If the method returns another type, the cast throws ClassCastException, which the callers'
    // catch of Exception also absorbs.
    certArray = (X509Certificate[]) list;

    return certArray;
  }

  /**
   *  Clears the certificate cache. Removes all certificates from the cache.
   */
  public void clearCache()
  {
    this.certificateCache.clear();
  }//clearCache ends


  /**
   *  Controls the use of the certificate cache.  This allows a client
   *  to control the certificate retrieval process.  New certificates
   *  will be cached when the flag is <code>true</code>.  {@link #clearCache}
   *  must be called before setting the flag to <code>false</code> for
   *  lookups to be fetched over the wire and ignoring cache contents.
   *
   * @param enabled <code>true</code> if the Certificate cache should be used,
   *      <code>false</code> if new certificates should not be added to the cache.
   */
  public void useCache(boolean enabled)
  {
    // Turning caching off only stops new entries. Existing entries keep being returned until
    // clearCache is called.
    this.cacheEnabled = enabled;
  }//useCache ends

}//class ends
