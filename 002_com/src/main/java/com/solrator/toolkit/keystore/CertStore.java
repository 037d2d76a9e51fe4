package com.solrator.toolkit.keystore;

import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.x509.X509Certificate;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class for storing X.509 certificates in a secure place protected by a
 * password.
 *
 * It uses the iaik.pkcs.pkcs12 package for its secure storage.
 */

public class CertStore
{
/////////////////////
//    Constants    //
/////////////////////

  public static final String ALG_STRING_CAST = "pbeWithSHA1AndCAST5-CBC";
  public static final String ALG_STRING_DES  = "pbeWithSHA1AndDES-CBC";
  public static final String ALG_STRING_3DES  = "pbeWithSHA1AndDES-EDE3-CBC";
  public static final String ALG_STRING_IDEA  = "pbeWithSHA1AndIDEA-CBC";

  public static final boolean DEBUG = false;

  private String filePath = null;

  private boolean writeStore = false;

  private SecureStringBuffer password = null;

  private java.util.Hashtable certificates = new Hashtable();

  private boolean modified = false;

/**
 * Loads the certificates from the CertStore from a file.
 *
 * @exception IllegalArgumentException If the <i>filepath</i> does not end with "p12"
 * @exception IOException If an IO error occurs
 */
public CertStore(String filepath, SecureStringBuffer pw, boolean write) throws IOException
{
    // filepath must not be null. Only its ending is checked, and no dot is required before "p12".
    if ( !filepath.endsWith("p12")) {
        throw new IllegalArgumentException("The path must either point to a *.epf or to a *.p12 file");
    }
    // The fields are set before the file is opened. A missing file therefore still gives a usable
    // empty store that store() can later create.
    filePath = filepath;
    password = pw;
    writeStore = write;
    FileInputStream f = null;
    try {
        f = new FileInputStream(filePath);
    } catch ( Exception e) {
        // Any failure to open is treated as an empty store, not only a missing file.
        return; // The file could not be opened, the store stays empty
    }
    try {
        // pw must not be null when the file exists, because readPkcs12 reads it. The stream is
        // closed in finally even when reading fails.
        readPkcs12(f);
    } catch ( IOException ie) {
        throw ie;
    } finally {
        f.close();
    }
}

/**
 * Initializes an empty CertStore object.
 */
  public CertStore(boolean _writeStore)
  {
    writeStore = _writeStore;
  }

  public boolean isWriteStore()
  {
    return writeStore;
  }

  /**
   * Puts the certificate in the CertStore.
   *
   * If an object with the same alias already exists in the CertStore, it is
   * overwritten.
   *
   * @param certificate     The X509-certificate.
   * @param alias           An alias used to identify the certificate.
   */
  public void addCertificate(java.security.cert.Certificate certificate, String alias)
  {
    // Any change marks the store modified, and writing to a file depends on this flag.
    if ( !modified)
      modified = true;
    // Hashtable rejects a null alias or a null certificate with NullPointerException.
    certificates.put(alias, certificate);
  }

  /**
   * Deletes a certificate from the CertStore if it exists.
   *
   * @param alias           An alias used to identify the certificate.
   */
  public void deleteCertificate(String alias) {
      if ( !modified)
        modified = true;
    certificates.remove(alias);
  }

  /**
   * Deletes all certificates from the CertStore.
   */
  public void deleteAllCertificates() {
      if ( !modified)
        modified = true;
    certificates.clear();
  }

  /**
   * Returns the certificate with the specified alias name.
   *
   * @param alias           The alias name of the certificate.
   * @return                 The X509-certificate.
   */

  public java.security.cert.Certificate getCertificate(String alias)
  {
    return (java.security.cert.Certificate) certificates.get(alias);
  }

  /**
   * Checks whether the CertStore contains a certificate with the given alias.
   *
   * @return                 true if the alias is present.
   */

  public boolean containsAlias(String a) {
      if ( certificates.containsKey(a))
            return true;
      return false;
  }

  /**
   * Gets the aliases of the certificates in the CertStore.
   *
   * @return                 An array containing all aliases or the CertStore.
   */

  public String[] getAliases()
  {
    // The order follows the Hashtable and is unspecified. An empty store gives an empty array.
    String[] a = new String[certificates.size()];
    Enumeration en = certificates.keys();
    int i=0;
    while ( en.hasMoreElements())
      a[i++] = (String) en.nextElement();
    return a;
  }

  /**
   * Gets the alias of the certificate in the CertStore.
   *
   * @return                 The alias.
   */

  public String getAlias(java.security.cert.Certificate c)
  {
    Enumeration enKeys = certificates.keys();
    Enumeration enCert = certificates.elements();
    int i=0;
    while ( enKeys.hasMoreElements()) {
            if ( c.equals(enCert.nextElement()))
                return (String) enKeys.nextElement();
        enKeys.nextElement();
    }
    return null;
  }

  /**
   * Returns the number of objects contained in the store.
   *
   * @return                 The number of certificates.
   */
  public int size()
  {
    return certificates.size();
  }

  /**
   * Stores the certificates to the CertStore's file.
   */

  public void store()  throws IOException
  {
    if ( filePath == null)
        throw new IOException("Outputstream expected.");
    if ( !(writeStore && modified))
        return;
    FileOutputStream f = new FileOutputStream(filePath);
    try {
        this.writePkcs12(f, password);
    } finally {
        f.close();
    }
  }

  /**
   * Stores the certificates to a binary OutputStream.
   *
   * @param os      The OutputStream object to which the data should be
   *                written.<br>
   * @param pw      The password which should be used for encryption.
   * @exception IOException If an error occurs while writing to the
   *                          OutputStream.
   */
  public void store(OutputStream os, SecureStringBuffer pw) throws IOException
  {
      writePkcs12(os, pw);
  }

  private void writePkcs12(OutputStream os, SecureStringBuffer pw) throws IOException
  {
    // Streams other than files are always written. A FileOutputStream is written only when the
    // store is writable and has been modified since construction.
    if ( !(os instanceof FileOutputStream) || (writeStore && modified)) {
            CertificateBag[] cb = new CertificateBag[certificates.size()];
            Enumeration enKeys = certificates.keys();
            Enumeration enCert = certificates.elements();
            int i=0;
            byte[] id = new byte[1];
            id[0] = 1;
            while ( enKeys.hasMoreElements()) {
                // Every stored certificate must be an iaik X509Certificate; any other type throws
                // ClassCastException here, outside the try. Each bag takes the alias as its
                // friendly name, which readPkcs12 requires.
                cb[i++] = new CertificateBag((X509Certificate) enCert.nextElement(), (String) enKeys.nextElement(), null);
            }
            char[] p = null;
            try {
                p = pw.toCharArray();
                // The file holds certificates only, with no key bags.
                KeyBag[] k = new KeyBag[0];
                PKCS12 pkcs12 = new PKCS12(k, cb);
                pkcs12.encrypt(p);
                pkcs12.writeTo(os);
            } catch ( Exception e ) {
                // Only the message of the underlying failure is kept.
                throw new IOException("Could not store certificate store: " + e.getMessage());
            } finally {
                // The password copy is wiped whether or not writing succeeds.
                SecureUtils.wipe(p);
                p = null;
            }
    }
  }

  private void readPkcs12(InputStream fis) throws IOException
  {
        PKCS12 pkcs12 = null;
        char[] p = null;
        try {
            // Decryption and verification use the same password copy, which is wiped in finally on
            // every path.
            p = password.toCharArray();
            pkcs12 = new PKCS12(fis);
            pkcs12.decrypt(p);
            // If the integrity check fails, reading stops before any certificate is added.
            if ( !pkcs12.verify(p))
                throw new IOException("Verification of P12 file failed: " + filePath);
        } catch (PKCSException pe) {
            throw new IOException("Could not read PKCS12 file " + filePath + ": " + pe.getMessage());
        } finally {
            SecureUtils.wipe(p);
            p = null;
        }

        CertificateBag[] cert = pkcs12.getCertificateBags();
        pkcs12 = null;

        // Store each certificate under its friendly name
        for (int i=0; i< cert.length; i++) {
            Certificate c = cert[i].getCertificate();
            String a = cert[i].getFriendlyName();
            // An entry without an alias aborts loading, but certificates added before it stay in
            // the store.
            if ( a == null)
                throw new IOException("Error in reading cert store. Certificate has no alias.");
            // When a friendly name repeats, only the last certificate with that name is kept.
            certificates.put(a, c);
        }
  }
}
