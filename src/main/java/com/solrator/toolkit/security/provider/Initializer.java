package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.EntrustProviderMissingException;
import com.solrator.toolkit.exceptions.EntrustProviderTamperedException;
import com.solrator.toolkit.exceptions.VeryStrongCryptoNotPermittedException;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.security.dh.DHPrivateKey;
import iaik.security.dh.DHPublicKey;
import iaik.security.provider.IAIK;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;

import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivilegedActionException;
import java.security.Provider;
import java.security.Security;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarFile;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Initializer 
{
  /**
   * Provider mode in which the Toolkit Java security providers (Entrust and
   * IAIK) are removed.
   *
   * @see #getMode()
   * @see #setProviders(int)
   */
  public static final int MODE_UNINITIALIZED = 0;

  /**
   * Provider mode in which the Toolkit Java security providers are inserted
   * directly after the last SUN, SUN RSA or IBM security provider.
   *
   * @see #getMode()
   * @see #setProviders(int)
   */
  public static final int MODE_NORMAL = 1;

  /**
   * Same as MODE_NORMAL
   *
   * @see #getMode()
   * @see #setProviders(int)
   */
  public static final int MODE_TOKEN = MODE_NORMAL;

  /**
   * Provider mode to ensure that the Toolkit Java security providers are placed
   * first in the list of Java security providers.
   *
   * This mode can be set as the default by setting a system property
   * <code>com.solrator.toolkit.security.provider.Initializer.defaultMode</code>
   * to a value of <code>MODE_ENTRUST_FIRST</code> (or <code>3</code>).
   *
   * @see #getMode()
   * @see #setProviders()
   * @see #setProviders(int)
   */
  public static final int MODE_ENTRUST_FIRST = 3;

  /**
   * Provider mode to ensure that the Toolkit Java security providers are placed
   * last in the list of Java security providers, after any previously
   * installed security providers.
   *
   * This mode can be set as the default by setting a system property
   * <code>com.solrator.toolkit.security.provider.Initializer.defaultMode</code>
   * to a value of <code>MODE_ENTRUST_LAST</code> (or <code>4</code>).
   *
   * @see #getMode()
   * @see #setProviders()
   * @see #setProviders(int)
   */
  public static final int MODE_ENTRUST_LAST = 4;

  private static final SecretKeySpec zeroAesKey = new SecretKeySpec(new byte[16],"AES");

  /**
   * This block must stay above the JAR lookup block, which traces through log. Static initializers
   * run in text order, and Java allows assigning a field before its declaration.
   */
  static 
  {
    log = TraceLogFactory.getInstance().getTraceLogInstance(
            "com.solrator.toolkit.security.provider.Initializer", "Initializer");
  }

  static TraceLog log;

  /**
   * The same log, under the names other classes of this package read it by.
   */
  static TraceLog logger = log;

  static TraceLog traceLog = log;

  /**
   * Created during class loading. The constructor reads only a system property, so it does not
   * depend on the static fields below.
   */
  private static Initializer singleton = new Initializer();
  
  //The active mode of operation
  private int mode = MODE_UNINITIALIZED;

  /* Sample classes whose containing JAR files make up the cryptographic
   * module.  The JAR containing the first class is mandatory.
   */
  final static String providerClassNames[] = new String[] {
    "com.solrator.toolkit.security.provider.Entrust", //Mandatory
    "com.solrator.toolkit.capi.JniCapi",
    "iaik.security.cipher.PbeWithSHAAnd3_KeyTripleDES_CBC",
    "com.solrator.toolkit.pkcs11.JNIPKCS11",
    "iaik.pkcs.pkcs8.EncryptedPrivateKeyInfo", 
    "com.solrator.toolkit.roaming.speke.SPEKEPrivateKey", 
    "com.solrator.toolkit.security.crypto.signature.SslRsaSignature",
  } ;
  
  final static Set jarUrls;
  /**
   * Written only during static initialization and thrown later by getToolkitCryptoJarFiles.
   */
  static SecurityException integrityFailure = null; 
  
  static
  {
    //Collect the JAR URLs containing each of the sample classes
    int tempSize = providerClassNames.length;
    // The LinkedHashSet keeps the providerClassNames order and drops duplicates when several
    // sample classes share one JAR, so it can hold fewer entries than the array. The initial
    // capacity is twice the class count: 7 names give 14.
    jarUrls = new LinkedHashSet(tempSize << 1);

    log.trace("Locating Toolkit JAR files that are part of the cryptographic " +
              "module", TraceLevel.FINE);
    String str;
    URL url;
    for(int i=0;i < tempSize;i++)
    {
      String className = providerClassNames[i];
      log.trace("Finding URL containing " + className, TraceLevel.FINE);
      // The default message is reset on every pass, because doPrivileged can return null without
      // throwing.
      str="The code source lookup using Class.forName() returned null";
      url = null;
      try
      {
        url = (URL)AccessController.doPrivileged(
                    new ClassLocationAction(className));
      } 
      catch(PrivilegedActionException pae)
      {
        // The cause from the lookup replaces the default message in the trace.
        str = pae.getException().toString();
      }

      if(url == null)
      {
        log.trace("  Failed: "+str, TraceLevel.FINE);
        // Index 0 is the mandatory Entrust provider class. Throwing here aborts static
        // initialization, so the class cannot be used at all.
        if(i == 0)
        {
          //The JAR with base cryptographic functionality is always required
          throw new SecurityException("Toolkit self-integrity check FAILED: " +
            "Unable to find the Toolkit JAR file that contains base " +
            "cryptographic functionality (this JAR is required)");
        }
        else
        {
          //Remember the first missing optional JAR; it is reported later by
          //getToolkitCryptoJarFiles()
          if(integrityFailure == null)
          {
            // Only the first missing optional JAR is kept. Later ones are skipped without being
            // recorded.
            integrityFailure = new SecurityException("Toolkit self-integrity " +
                      "check FAILED: Unable to find the Toolkit JAR file that "+
                      "contains class '"+className+"', this JAR is required "+
                      "for FIPS 140 mode of operation: "+str);
          }
          // The class contributes no URL, so jarUrls and the array built from it get no entry for
          // it.
          continue;
        }
      }

      log.trace("  Found: "+url.toString(), TraceLevel.FINE);

      //If the returned URL is not a JAR URL, then construct a JAR URL out of 
      //it
      if(!url.getProtocol().equalsIgnoreCase("jar"))
      {
        try
        {
          // A plain code source URL is wrapped as a JAR URL, for example file:/lib/x.jar becomes
          // jar:file:/lib/x.jar!/. Every entry in jarUrls therefore uses the jar protocol.
          url = new URL( "jar:" + url.toString() + "!/" );
        } 
        catch (MalformedURLException e)
        {
          log.trace("  Failed: "+e.toString(), TraceLevel.FINE);
          // A malformed URL aborts class initialization even for an optional JAR.
          throw new SecurityException("Toolkit self-integrity check FAILED: " +
            "Malformed URL encountered for the Toolkit JAR file that contains "+
            "class '"+className+"': "+e.toString());
        }

        log.trace("  Converted To: "+url.toString(), TraceLevel.FINE);
      }

      // Only URLs that were found are added; the set ignores a URL already present.
      jarUrls.add(url);
    }
  }

  //Guards the one-time self-integrity check
  private static Object integrityLock = new Object();
  /**
   * Written only under integrityLock.
   */
  private static boolean integrityChecked = false;

  //Test keys used to check that strong key lengths are permitted
  private static final byte[] aes256TestKey = new byte[] { (byte)0, (byte)1, (byte)2, (byte)3,
    (byte)4, (byte)5, (byte)6, (byte)7, (byte)8, (byte)9, (byte)10, (byte)11, (byte)12, (byte)13,
    (byte)14, (byte)15, (byte)16, (byte)17, (byte)18, (byte)19, (byte)20, (byte)21, (byte)22,
    (byte)23, (byte)24, (byte)25, (byte)26, (byte)27,(byte)28, (byte)29,(byte)30,(byte)31,};

  private static final byte[] aes128TestKey = new byte[] { (byte)0, (byte)1, (byte)2, (byte)3,
    (byte)4, (byte)5, (byte)6, (byte)7, (byte)8, (byte)9, (byte)10, (byte)11, (byte)12, (byte)13,
    (byte)14, (byte)15};

  private static final byte[] cast64TestKey = new byte[] { (byte)0, (byte)1, (byte)2, (byte)3,
    (byte)4, (byte)5, (byte)6, (byte)7 };

  private static final byte[] desTestKey = new byte[] { (byte)0x01, (byte)0x23, (byte)0x45,
    (byte)0x67, (byte)0x89, (byte)0xab, (byte)0xcd, (byte)0xef };

  private static final byte[] desEde3TestKey = new byte[] { (byte)0x01, (byte)0x23, (byte)0x45,
    (byte)0x67, (byte)0x89, (byte)0xab, (byte)0xcd, (byte)0xef, (byte)0x23, (byte)0x45, (byte)0x67,
    (byte)0x89, (byte)0xab, (byte)0xcd, (byte)0xef, (byte)0x01, (byte)0x45, (byte)0x67, (byte)0x89,
    (byte)0xab, (byte)0xcd, (byte)0xef, (byte)0x01, (byte)0x23};

  //RSA test 4096-bit key (broken into components)
  private static final byte rsaModulus[] = { -49, 58, -59, 57, 46, 121, -91, -73, 118, 42, 5, 91,
    -12, 38, -93, 92, 70, -46, 46, -104, 69, 20, -90, -80, 74, -109, -61, 91, 115, 8, 13, -36, -75, 8,
    -121, 64, -88, -65, -46, 120, 50, -34, 25, 102, -122, -9, 3, -34, 6, -115, 32, 9, -126, 91, -7, -32,
    84, -41, -13, -87, 8, 108, 107, 82, -113, 57, -30, 74, 70, 60, 55, -98, -70, 27, -58, 27, 13, 85,
    45, 106, -34, -10, 124, -21, -1, 2, -47, -48, -78, -24, -4, 4, 112, 29, 28, 117, 76, 6, 107, -116,
    78, -9, 36, -21, 108, 24, 100, 30, -28, 108, 8, -63, 39, -58, 36, 68, -122, -33, 85, -81, 108, 67,
    -74, 124, -4, -35, -9, -86, 23, 91, -110, 46, -8, -37, 29, 9, -18, -21, -70, 62, -38, -111, -60,
    -72, 44, -11, 55, -72, 70, -51, 83, -23, -62, 82, 20, 65, -116, 83, 108, -56, 125, -71, 124, -83, 8,
    -39, 84, 31, -28, -34, 114, -75, -105, -48, 20, 25, 95, 73, -88, -61, -92, -117, -22, 116, 109, 1,
    -49, -63, 122, -55, 56, -45, -31, 23, 73, -101, -40, -108, 106, -103, 30, -118, 5, -89, -89, -51,
    -2, 47, -100, 59, -43, -20, -65, -56, -35, 2, 58, -45, 92, -80, -25, -127, 70, 36, -27, -76, -28,
    114, 2, 121, -8, 111, 94, -47, -45, -33, 1, -59, -44, -15, -61, -115, -106, 86, -99, -33, 35, -76,
    -6, -4, -64, 32, -33, 69, 111, -38, -101, 35, -6, 9, 10, -13, 44, -19, 41, 118, 79, -110, -64, 37,
    61, 50, 8, 8, 87, 63, -16, -105, 78, -5, 31, 90, 48, 47, -42, 72, 48, -118, 74, -94, -41, -128, -74,
    46, -43, 97, 62, -56, 6, -8, 69, 71, -88, -67, -26, -117, -37, 37, 102, 41, -18, -90, 94, -74, -14,
    -79, 63, 104, -5, 98, -19, 0, -8, -4, -4, 108, -43, 35, -52, 32, 69, -54, 12, -10, -117, -23, -39,
    22, -117, -106, 55, -4, -117, 79, -12, -50, 74, -10, 47, -103, -127, 87, 6, 64, -31, -32, 0, 31,
    -87, 88, 46, -75, -80, 120, -110, -54, -73, 3, 34, -80, -55, -72, -79, -93, -100, -92, -119, 115,
    -13, -76, 18, 93, 34, -49, 10, 68, 60, 117, 53, -91, 36, -47, 62, -72, -65, -99, -101, 11, 35, 1,
    54, 109, 18, 99, -126, 126, 116, -125, -12, 107, -46, 37, -99, 32, -84, -39, 112, 33, 21, 93, -65,
    60, -104, 93, 12, -91, 96, 2, -93, 103, -86, 117, 106, 32, -64, 93, 32, 42, -99, -31, -33, -36,
    -103, -125, 110, 29, -48, -49, -50, 14, 85, 7, 83, -39, -16, 70, 58, -45, 40, -69, -97, 75, -78,
    -68, -77, -94, 76, -6, -38, 76, 10, 123, 18, -8, 41, 7, 110, -30, 95, -40, -53, -58, 47, 26, 51,
    -113, -22, -117, -18, 125, -114, 27, 110, 43, -72, -93, -103, 24, -128, 26, 1, 0, 57, -90, 51, -6,
    -79, 119, 71, 65, -100, 63 } ;
  private static final byte rsaPublicExponent[] = {(byte)0x01,(byte)0x00,(byte)0x01} ;
  private static final byte rsaPrivateExponent[] = { 112, 94, 108, -19, 105, -49, 26, -42, 21, -92,
    9, -115, -24, 33, 63, 121, -35, 9, 65, -84, -35, -32, -87, -42, 116, 74, 21, -89, -76, 3, -115, 8,
    -67, -67, -89, 33, -97, -97, -116, 112, 19, 29, 45, -26, -45, -114, -124, 49, 83, -102, 24, -30,
    47, 38, -46, -93, 27, 62, -110, 104, 121, 33, -39, 60, 70, 95, -37, -35, -20, -95, -32, -125, 24,
    101, -47, 17, -128, 52, 76, -47, 99, -97, -126, -13, -79, 47, 5, 56, -58, -102, -31, 117, 66, -103,
    -10, -127, -128, 61, 6, -6, 105, 35, 72, -120, -61, -17, -95, -14, -62, 103, -10, -125, 78, -98, -7,
    -79, -110, -12, -19, -112, -105, 3, 76, -92, 15, -74, 9, 2, -39, 113, -107, 30, 21, 97, 51, 40, -36,
    -66, 68, 26, -85, 8, 90, 4, -120, -108, 91, -89, 119, -11, 4, -24, 127, -81, 100, 62, 122, -22, 13,
    -43, -43, -98, -52, 5, 68, 4, 28, -62, -62, -89, 0, -54, -119, 76, -110, 105, -125, -86, -4, 113,
    65, -5, -128, -95, -85, 46, 77, 74, -101, -37, 27, 14, -127, 66, -48, 110, 74, -115, -120, 20, 9,
    100, 76, 86, -79, -2, 88, 51, -42, -30, -9, 72, 78, 98, -117, -67, 22, -54, -33, -69, 41, 125, -122,
    -36, -95, 22, 106, -67, -117, -84, 57, -45, -94, 53, -29, 78, 76, -74, -54, -106, 98, 52, -105, 109,
    -42, 99, 86, 8, 96, 4, -57, -27, -53, 75, -22, -81, 68, 35, 94, -18, -44, 28, -74, 81, -54, 85, -68,
    123, 40, 85, 86, 2, -118, 18, -116, -13, -53, 103, 91, -25, -2, 127, 96, -115, -56, -80, 91, -16,
    -127, 112, 69, -90, 72, -32, -77, 31, 88, -21, 84, 113, -23, 46, 80, 22, 126, 94, 60, -124, 62, 4,
    123, -67, 49, -73, 99, 106, 117, 82, -32, -32, -111, -103, -73, -32, 124, 125, 68, -80, -24, -33,
    -33, 84, 111, 27, -92, -32, -76, -87, 44, -101, 105, -14, -81, 52, -73, 26, 102, 16, 108, 32, -103,
    -72, -89, -62, -113, -63, -63, -114, -35, 36, 117, 124, 50, -27, -97, 79, 126, -23, -70, 101, -40,
    -1, 24, -37, -128, 15, -95, 82, 57, 57, 96, -63, -97, -82, 20, -107, 79, -58, -56, -113, 9, -11, 18,
    41, 108, 118, 103, -78, 126, -1, 100, 96, 95, 3, 40, 44, 83, 82, 23, -43, 13, -100, -118, 75, -70,
    88, 57, 50, -86, -26, -66, 93, 37, 126, 38, -26, -90, -40, 120, -120, 25, -98, 46, 103, 121, 94,
    116, -72, 50, -41, -58, -105, -50, -87, -6, -21, 43, -34, -108, -57, 113, 117, -124, -17, -2, -43,
    -90, 106, -15, 95, -28, 55, 38, 53, 126, 35, -6, -6, 99, -67, 16, -65, -5, -63, -26, 27, 41, 73,
    -55, -67, 83, -118, 46, -60, -97, 0, 29, -32, 103, -81, -52, 65, -97, 31, -23, -71, -5, 3, -23, -25,
    -30, 120, 91, -75, -30, 73, -76, -104, -4, -125, 98, 65 } ;

  //DH test 2048-bit group (broken up into components)
  private static final byte dhPrime[] = { -7, -37, -32, -24, -78, 40, -124, -24, -1, 62, 25, -60,
    114, -5, 12, 116, 80, 36, -37, 108, -34, 20, -56, -21, 91, 121, 49, 55, -96, -18, -2, -102, -73,
    -51, 11, -5, 54, 27, -127, 83, 111, -81, 116, -105, 119, -29, -104, 121, -92, -33, 14, -47, 71, 65,
    110, -126, 111, 122, -94, 118, 111, -104, 1, -7, -15, 118, -48, -16, -69, -15, -38, -84, -77, -29,
    -111, 69, 2, 55, 32, 11, 44, 54, 63, -7, -16, -53, -28, -122, 59, -100, -10, -38, 11, -107, 61, 39,
    23, -91, -101, 61, -115, -30, -122, -37, 47, -67, 47, 2, 109, 74, -124, -32, -14, 42, 112, 5, -42,
    20, -65, 12, 127, -12, -27, 40, 21, -69, 101, 10, -122, -93, -53, -90, -83, -84, 78, -23, 24, 69,
    44, 61, -101, 42, -86, -94, -44, -97, 98, 87, -48, -58, 48, 37, -118, 86, -45, -97, -7, 4, 116, 22,
    31, -125, 47, 79, -127, 19, -86, -28, 5, -36, 43, 19, -49, -53, -100, -44, 81, -120, 93, -116, -8,
    -113, 79, 114, -36, -54, -52, -99, 126, 127, 71, 114, -122, 87, 66, 16, -111, -34, -12, 37, 9, 116,
    -90, -127, 123, -116, 75, -76, 78, -52, 76, 67, 77, -70, -101, 113, -109, -98, -9, 94, 68, 111,
    -113, -49, 120, -76, 89, -97, 4, -112, 101, 7, 12, 58, -42, -107, 23, -53, -92, -128, -13, -42, -99,
    13, -14, -1, -21, 19, 57, -67, 77, -11, 0, -65, 122, 83 } ;
  private static final byte dhPublicValue[] = { 40, 78, 57, 104, 94, -15, -53, -30, -43, -63, 125,
    -18, 41, 93, 117, -73, -89, -108, -78, -61, -69, 68, -91, -5, -26, 118, 38, -124, -79, -41, 111,
    51, 24, 23, -88, 8, 119, -25, 56, 10, 125, -101, -124, 53, -31, 20, -33, -94, -90, -47, 31, 56, 11,
    -105, 52, -85, -109, 95, 67, 16, 90, 35, -68, -121, -114, -36, -6, 113, 82, -67, -94, 20, -69, -96,
    119, -15, -86, -31, 39, -89, 116, 113, -56, -110, 48, 3, -22, 29, 120, -127, 59, 13, -87, 61, -74,
    44, 127, 74, 41, 108, 117, 43, -113, 15, 49, -19, -18, 103, -89, -127, -20, -16, 36, -9, -117, 33,
    -102, -6, -114, -123, -40, 75, 60, -33, 33, 34, -55, 34, 100, 70, 85, -23, -38, 26, -73, 43, -96,
    65, -79, 77, -51, 101, 38, 96, -75, -52, 51, 14, -62, 114, -50, 17, 117, -110, -84, -2, 60, 52, -58,
    121, -23, -73, -53, 81, 107, -4, 80, 48, -22, 42, 40, 84, 99, 25, 47, 35, 23, -36, -91, -76, -76,
    113, 112, -82, -2, 49, 20, -29, 111, -90, -9, 72, -125, 119, -66, 87, -52, -92, 70, 7, -110, -22,
    -18, 22, 103, -38, -2, -57, 100, 80, 79, 18, -74, 16, -61, 40, -4, -113, -118, -70, 17, -116, 127,
    -69, 30, 123, 7, -84, 40, -122, -6, 32, -93, 26, 85, -51, -22, 52, 62, 108, -105, -88, 3, -105, 33,
    97, 120, -38, 126, 25, 42, -17, 112, -62, 92, 49 } ;
  private static final byte dhGenerator[] = { (byte)2 };
  private static final byte dhPrivateValue[] = { 100, 42, -112, 61, -89, 13, -18, 84, -85, 7, -56,
    21, -104, 119, -75, 36, 44, 40, 73, -73, 10, 120, 101, -116, -39, 90, 68, 83, 9, 122, -60, -53, 34,
    32, -28, 42, -122, 81, -110, -62, 99, 13, 123, -119, 48, 18, -12, -60, -103, 75, 9, 76, 31, -41,
    -116, 126, -91, -76, 36, 59, 35, -73, -20, 106, 78, -4, -111, 61, -3, 18, -72, -65, -62, 71, 101,
    -41, -117, 35, 8, -67, 26, -3, 23, 27, 67, 53, 101, -27, 2, 93, 113, 2, -92, -98, -21, 21, 60, 46,
    104, 84, 43, 29, -112, -45, -4, -89, -53, 48, -96, -35, -17, 40, -17, -32, 76, 33, 80, -35, -15,
    -104, 83, 123, -16, 41, -52, -3, 62, 103, 31, 65, -12, 104, 41, 71, -123, -23, 16, -100, 43, -96,
    -19, -74, -53, -108, 5, -4, -41, -7, -50, 124, -33, 116, -71, 69, 31, 72, 52, -111, 122, 59, 24, 85,
    21, 80, -31, 41, -23, 5, -80, -11, 116, -36, 65, 81, 85, 88, 89, 89, -34, 91, -109, -7, -91, -39,
    -109, 26, 56, 22, 97, -112, 113, 126, -119, 111, 117, -28, -100, -74, -66, 13, 127, 92, -47, 24, 50,
    -21, 92, -92, -18, -25, 60, -89, 23, 115, 98, 81, 5, 79, -71, -126, 125, -128, -54, -115, 89, -34,
    -97, 96, 76, -29, 101, 85, -40, 5, -88, -40, 103, 14, -94, 15, 80, -75, 23, 80, 107, -71, 48, -83,
    -37, 102, 49, -3, 117, -26, 82, -5 } ;

  private int defaultMode;
  /**
   * Matching is exact and case-sensitive: MODE_ENTRUST_FIRST or 3, MODE_ENTRUST_LAST or 4. Any
   * other value, null included, gives MODE_NORMAL, so the property can never select
   * MODE_UNINITIALIZED. It is read once, when the class loads.
   */
  private Initializer()
  {
    //Set the default mode via the system property
    String propValue = System.getProperty("com.solrator.toolkit.security.provider.Initializer.defaultMode");
    
    if("MODE_ENTRUST_FIRST".equals(propValue) || 
      Integer.toString(MODE_ENTRUST_FIRST,10).equals(propValue))
    {
      defaultMode = MODE_ENTRUST_FIRST;
    }
    else if("MODE_ENTRUST_LAST".equals(propValue) || 
      Integer.toString(MODE_ENTRUST_LAST,10).equals(propValue))
    {
      defaultMode = MODE_ENTRUST_LAST;
    }
    else
    {
      defaultMode = MODE_NORMAL;
    }    
  }
  
  public static Initializer getInstance()
  {
    return singleton;
  }  

  /** 
   * Switch JVM to MODE_UNINITIALIZED, MODE_NORMAL, MODE_ENTRUST_FIRST or
   * MODE_ENTRUST_LAST mode.  If the requested mode does not match the
   * currently active mode then the Entrust and IAIK security providers are
   * removed and re-registered at the positions required by the new mode.
   * <p>
   * This method may be called repeatedly in order to switch between modes.
   * 
   * @param newMode the provider mode to switch to
   * @see #MODE_ENTRUST_FIRST
   * @see #MODE_ENTRUST_LAST
   */
  public synchronized void setProviders(int newMode)
  {
    // Requesting the current mode reinserts nothing and starts no extra integrity thread. The
    // strong-crypto requirement is still enforced in MODE_NORMAL.
    if(newMode == mode)
    {
      log.trace("The Initializer did not change modes from: " + mode);
      
      //When the mode is unchanged, still enforce very strong crypto if it is
      //required
      if ((newMode == MODE_NORMAL || newMode == MODE_TOKEN) && 
            System.getProperty("com.solrator.toolkit.security.provider." +
            "Initializer.requireVeryStrongCrypto") != null)
      {
        assertVeryStrongCryptoAllowed();
      }

      return;
    }

    // Every branch removes both providers before adding them again. Security.insertProviderAt and
    // addProvider do nothing for a name that is already installed, so without the removal the old
    // positions would stay. Removing a provider that is absent is a no-op.
    switch(newMode)
    {
    case MODE_UNINITIALIZED:
      // Both providers are removed, and nothing is inserted in this mode.
      Security.removeProvider("IAIK");
      Security.removeProvider("Entrust");
      break;

    case MODE_NORMAL:
      Security.removeProvider("IAIK");
      Security.removeProvider("Entrust");

      //Entrust goes directly after the last SUN, SUN RSA or IBM provider,
      //followed by IAIK
      int insertPosition = findProviderInsertPoint();
      // Security.insertProviderAt takes 1-based positions, while findProviderInsertPoint returns
      // the 0-based index just past the last match. Adding 1 therefore lands Entrust directly
      // after that provider. For providers SUN, SunRsaSign, SunEC, SunJSSE the match is at index
      // 1, insertPosition is 2, Entrust goes to position 3 and IAIK to 4. With no match, Entrust
      // goes first.
      Security.insertProviderAt(new Entrust(),insertPosition+1);
      Security.insertProviderAt(new IAIK(),insertPosition+2);
      
      // This must run after the insertion, because assertVeryStrongCryptoAllowed looks up the
      // provider by the name "Entrust". Before insertion it would fail with
      // EntrustProviderMissingException.
      if (System.getProperty
              ("com.solrator.toolkit.security.provider.Initializer." +
              "requireVeryStrongCrypto") != null)
      {
        assertVeryStrongCryptoAllowed();
      }

      //Start the background integrity check thread
      startIntegrityThread();

      break;

    //Unlike MODE_NORMAL, verify that both providers work before placing them
    //first in the list
    case MODE_ENTRUST_FIRST:
      {
      Security.removeProvider("IAIK");
      Security.removeProvider("Entrust");
      Entrust entrust = new Entrust();
      //Verify that AES/ECB/NoPadding will work (AES is a supported algorithm)
      try
      {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", entrust);
        // Only the 16-byte length of this key matters here; it exists just to exercise the cipher
        // before installation.
        cipher.init(Cipher.ENCRYPT_MODE, zeroAesKey);
        // With no input, ECB/NoPadding has a whole number of blocks (zero), so doFinal must
        // succeed with empty output.
        cipher.doFinal();
      }
      catch(GeneralSecurityException gse)
      {
        mode = MODE_UNINITIALIZED;
        throw new RuntimeException("A request to the Entrust CSP for an AES " +
          "Cipher, which is a supported algorithm, and an attempt was made to "+
          "used this algorithm in a valid manner, which failed: "+
          gse.getMessage());
      }

      IAIK iaik = new IAIK();
      //Verify that AES/ECB/NoPadding will work (AES is a supported algorithm)
      try
      {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", iaik);
        cipher.init(Cipher.ENCRYPT_MODE, zeroAesKey);
        cipher.doFinal();
      }
      catch(GeneralSecurityException gse)
      {
        mode = MODE_UNINITIALIZED;
        throw new RuntimeException("A request to the IAIK CSP for an AES " +
          "Cipher, which is a supported algorithm, and an attempt was made to "+
          "used this algorithm in a valid manner, which failed: "+
          gse.getMessage());
      }

      //Verify that SHA-1 will work (SHA-1 is a supported algorithm)
      try
      {
        MessageDigest md = MessageDigest.getInstance("SHA-1", entrust);
        // This digests empty input just to prove the digest runs.
        md.digest();
      }
      catch(NoSuchAlgorithmException nsae)
      {
        mode = MODE_UNINITIALIZED;
        throw new RuntimeException("A request to the Entrust CSP for an " +
          "SHA-1 MessageDigest, which is a supported algorithm, and an " +
          "attempt was made to used this algorithm in a valid manner, which " +
          "failed: "+nsae.getMessage());
      }

      // Insertion happens only after all three checks pass. A failed check leaves neither provider
      // registered, since both were removed above, and records MODE_UNINITIALIZED.
      Security.insertProviderAt(entrust,1);
      Security.insertProviderAt(iaik,2);
      
      if (System.getProperty
              ("com.solrator.toolkit.security.provider.Initializer." +
              "requireVeryStrongCrypto") != null)
      {
        assertVeryStrongCryptoAllowed();
      }

      //Start the background integrity check thread
      startIntegrityThread();
      }
      break;

    //Append the Entrust and IAIK providers after all other providers
    case MODE_ENTRUST_LAST:
      Security.removeProvider("IAIK");
      Security.removeProvider("Entrust");

      Security.addProvider(new Entrust());
      Security.addProvider(new IAIK());
      
      if (System.getProperty
              ("com.solrator.toolkit.security.provider.Initializer." +
              "requireVeryStrongCrypto") != null)
      {
        assertVeryStrongCryptoAllowed();
      }

      //Start the background integrity check thread
      startIntegrityThread();
      
      break;

    default:
      throw new SecurityException("\""+newMode+"\" is not a valid security mode");
    }

    // The mode is recorded only after the chosen branch completes. If assertVeryStrongCryptoAllowed
    // throws, getMode keeps reporting the previous mode even though the providers have already been
    // reinserted.
    mode = newMode;
    
    //Log the installed security providers
    if (log.isBasicTraceEnabled())
    {
      // The provider list is walked only when basic tracing is enabled.
      log.trace("There are "+Security.getProviders().length+" security "+
        "providers");
      Provider[] providers = Security.getProviders();
      for(int pposn=0;pposn < providers.length;pposn++)
      {
        Provider p = providers[pposn];
        log.trace("provider "+pposn+": "+p);
        log.trace("provider "+pposn+": "+p.getInfo());
        log.trace("provider "+pposn+": "+p);
      }
    }    
  }

  /** 
   * Switch JVM to the default mode, which is chosen by the system property
   * <code>com.solrator.toolkit.security.provider.Initializer.defaultMode</code>
   * (MODE_NORMAL if the property is not set to MODE_ENTRUST_FIRST or
   * MODE_ENTRUST_LAST).
   * 
   * @see #MODE_ENTRUST_FIRST
   * @see #MODE_ENTRUST_LAST
   */
  public synchronized void setProviders()
  {
    // defaultMode was fixed when the class loaded, so changing the system property later has no
    // effect here.
    setProviders(defaultMode);
  }
  
 
  /**
   * Test the current mode of operation.
   * 
   * @return the current mode of operation
   */
  public synchronized int getMode()
  {
    return mode;
  }
  
    
  /**
   * Returns the 0-based index just after the last SUN, SUN RSA or IBM provider, or 0 if there is
   * none. Matching ignores case, so SunRsaSign counts but SunJSSE does not.
   */
  private synchronized int findProviderInsertPoint()
  {
    int insertPosition = 0;
    //Position after the last SUN, SUN RSA or IBM provider
    Provider[] providers = Security.getProviders();
    for(int i=0;i < providers.length;i++)
    {
      // A provider name containing SUN and RSA anywhere, or IBM anywhere, counts.
      String providerName = providers[i].getName().toUpperCase();
      if("SUN".equals(providerName) || 
        ((providerName.indexOf("SUN") != -1) && (providerName.indexOf("RSA") != -1)) ||
        (providerName.indexOf("IBM") != -1))
      {
        insertPosition = i+1;
      }
    }

    return insertPosition;
  }  
  
  /**
   * A new thread starts on every mode change that installs providers. It is a daemon, so it never
   * keeps the JVM alive.
   */
  private void startIntegrityThread()
  {
    IntegrityCheckTask ict = new IntegrityCheckTask(this);
    Thread t = new Thread(ict);
    t.setDaemon(true);
    t.start();    
  }
  
  public static void 
  checkToolkitIntegrity()
  {
    //Verify the JAR signatures only once
    synchronized(integrityLock)
    {
      // The flag is set only after checkIntegrity returns. If it throws, the next caller runs the
      // check again. The lock makes concurrent callers wait for a single run.
      if(integrityChecked)
        return;

      log.trace("Running Self-Integrity Check (JAR signature verification)");
      SelfIntegrityChecker.checkIntegrity();
      integrityChecked = true;
      log.trace("Self-Integrity Check PASSED");
    }      
  }

  public static JarFile[] getToolkitCryptoJarFiles() throws IOException
  {
    //Report a missing JAR only in FIPS mode or after an integrity failure
    if((integrityFailure != null) && (SecurityEngine.isInFIPSMode() || 
            SecurityEngine.getState()==1))
    {
      throw integrityFailure;
    }
    
    int classCnt=0;
    Iterator it = jarUrls.iterator();
    // There is one slot per distinct URL, in providerClassNames order. Any failure to open one
    // aborts the whole call.
    JarFile allJars[] = new JarFile[jarUrls.size()];
    while(it.hasNext())
    {
      URL url = (URL)it.next();
      try
      {
        allJars[classCnt++]=(JarFile) 
                    AccessController.doPrivileged(new JarFileOpener(url));
      } 
      catch (PrivilegedActionException e)
      {
        throw new SecurityException("Unable to connect to Toolkit JAR file '"+
                url+"': "+e.getException().toString());
      }
    }
    return allJars;
  }
  
  /**
   * Checks that the Entrust provider permits very strong key lengths by
   * initializing a series of ciphers with long test keys.  Throws
   * VeryStrongCryptoNotPermittedException naming the algorithm that failed.
   */
  public static void assertVeryStrongCryptoAllowed()
  {
    // The label is set before each step so the handlers below can name the algorithm that failed.
    String algSpeak = null;
    try
    {
      algSpeak = "AES 256-bit";
      // Each step only initializes a cipher. No data is processed, so only the key length is
      // tested.
      Cipher.getInstance(AlgorithmID.CipherAlgs.id_aes256_CBC.getJCAAlgName(),
              "Entrust").init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes256TestKey,
              AlgorithmID.CipherAlgs.id_aes256_CBC.getJCAKeyName()));

      algSpeak = "CAST128 128-bit";
      // The 16-byte key gives the 128-bit size; IDEA below reuses it.
      Cipher.getInstance(AlgorithmID.CipherAlgs.cast5CBC.getJCAAlgName(),
              "Entrust").init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes128TestKey,
              AlgorithmID.CipherAlgs.cast5CBC.getJCAKeyName()));

      algSpeak = "CAST3 64-bit";
      // An 8-byte key gives the 64-bit size.
      Cipher.getInstance(AlgorithmID.CipherAlgs.cast3CBC.getJCAAlgName(),
              "Entrust").init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cast64TestKey,
              AlgorithmID.CipherAlgs.cast3CBC.getJCAKeyName()));

      algSpeak = "DES 56-bit";
      // DES keys are 8 bytes, with one parity bit per byte, giving 56 effective bits.
      Cipher.getInstance(AlgorithmID.CipherAlgs.desCBC.getJCAAlgName(),
              "Entrust").init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desTestKey,
              AlgorithmID.CipherAlgs.desCBC.getJCAKeyName()));

      algSpeak = "DESede 168-bit";
      Cipher.getInstance(AlgorithmID.CipherAlgs.des_EDE3_CBC.getJCAAlgName(),
              "Entrust").init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desEde3TestKey,
              AlgorithmID.CipherAlgs.des_EDE3_CBC.getJCAKeyName()));

      algSpeak = "IDEA 128-bit";
      Cipher.getInstance(AlgorithmID.CipherAlgs.ideaCBC.getJCAAlgName(),
              "Entrust").init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes128TestKey,
              AlgorithmID.CipherAlgs.ideaCBC.getJCAKeyName()));

      algSpeak = "RC2 256-bit";
      // RC2 and RC4 reuse the 32-byte key to test 256-bit lengths.
      Cipher.getInstance(AlgorithmID.CipherAlgs.rc2CBC.getJCAAlgName(),
              "Entrust").init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes256TestKey,
              AlgorithmID.CipherAlgs.rc2CBC.getJCAKeyName()));

      algSpeak = "RC4 256-bit";
      Cipher.getInstance(AlgorithmID.CipherAlgs.rc4.getJCAAlgName(),
              "Entrust").init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes256TestKey,
              AlgorithmID.CipherAlgs.rc4.getJCAKeyName()));

      algSpeak = "Rijndael 256-bit";
      Cipher.getInstance("Rijndael", "Entrust").init(Cipher.ENCRYPT_MODE,
              new SecretKeySpec(aes256TestKey, "Rijndael"));

      algSpeak = "Rijndael-256 256-bit";
      Cipher.getInstance("Rijndael-256", "Entrust").init(Cipher.ENCRYPT_MODE,
              new SecretKeySpec(aes256TestKey, "Rijndael"));

      algSpeak = "AES key wrap 256-bit";
      Cipher.getInstance("AesKeyWrap", "Entrust").init(Cipher.ENCRYPT_MODE,
              new SecretKeySpec(aes256TestKey, "AES"));

      algSpeak = "RSA 4096-bit";
      Cipher c = Cipher.getInstance("RSA","Entrust");
      // BigInteger(1, bytes) reads the arrays as unsigned big-endian, so a leading negative byte
      // does not make the value negative.
      c.init(Cipher.ENCRYPT_MODE, new RSAPublicKey(new BigInteger(1,rsaModulus), 
              new BigInteger(1,rsaPublicExponent)));
      // The same cipher is initialized with both halves so that public and private key sizes are
      // each checked.
      c.init(Cipher.DECRYPT_MODE, new RSAPrivateKey(new BigInteger(1,rsaModulus), 
              new BigInteger(1,rsaPrivateExponent)));

      algSpeak = "Elgamal 2048-bit";
      Cipher elGamal = Cipher.getInstance("ElGamal","Entrust");
      elGamal.init(Cipher.ENCRYPT_MODE, new DHPublicKey(new BigInteger(1,dhPublicValue), 
        new DHParameterSpec(new BigInteger(1,dhPrime),new BigInteger(1,dhGenerator))));
      // Both halves use the same 2048-bit group, and the generator is 2.
      elGamal.init(Cipher.DECRYPT_MODE, new DHPrivateKey(new BigInteger(1,dhPrivateValue), 
        new DHParameterSpec(new BigInteger(1,dhPrime),new BigInteger(1,dhGenerator))));
    }
    catch(InvalidKeyException ike)
    {
      //The key length for this algorithm is not permitted
      throw new VeryStrongCryptoNotPermittedException(algSpeak);
    }
    catch(SecurityException se)
    {
      // A SecurityException during any step is reported the same way as a rejected key length.
      throw new VeryStrongCryptoNotPermittedException(algSpeak);
    }
    catch(NoSuchProviderException nspe)
    {
      // This is thrown when no provider named "Entrust" is registered, for example when the method
      // is called directly while the mode is MODE_UNINITIALIZED.
      throw new EntrustProviderMissingException();
    }
    catch(NoSuchAlgorithmException nsae)
    {
      //The Entrust provider should support all of these algorithms
      throw new EntrustProviderTamperedException("Cipher",nsae);
    }
    catch(NoSuchPaddingException nspe)
    {
      // Every transformation here should be available from the Entrust provider, so a padding
      // failure is treated like a missing algorithm.
      throw new EntrustProviderTamperedException("Cipher",nspe);
    }
  }
  
}
