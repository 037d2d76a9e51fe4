package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.CRC;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.PEMString;
import com.solrator.toolkit.x509.CertVerifier;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.security.cipher.SecretKey;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Principal;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 *
 * This class represents an archive certificate cache. Certificates are kept
 * per subject name and can be written to and read from an encrypted,
 * CRC-protected INI stream.
 *
 * Expired certificates can be removed with {@link #cleanup()}.
 */

public class ArchiveCertCache extends CertificateStore {
  private CacheEntry head = null;

  private SecretKey secretKey = null;

  private AlgorithmParameterSpec ivSpec = null;

  private static final int KEY_SIZE_BITS = 128;

  private static final int HASH_ITERATIONS = 100;

  private static final String PASSPHRASE = "Alex Sample and Kim Example";

  /**
   * The write mode that writes only end user certificates (certificates that
   * are not issuing CA certificates).
   */
  public static int USER_CERT_ONLY = 0x01;

  /** The write mode that writes only issuing CA certificates. */
  public static int CROSS_CERT_ONLY = 0x02;

  /** The write mode that writes all certificates in the cache. */
  public static int USER_AND_CROSS_CERT = 0x03;

  /** Constructor */
  public ArchiveCertCache() {
    initCipher();
  }

  /**
   *
   * Constructor creates a cache from the input stream.
   *
   * @param inputstream Stream containing the cache contents
   */
  public ArchiveCertCache(InputStream inputstream) throws UserFatalException {
    initCipher();
    loadCache(new IniFile(inputstream));
  }

  /**
   *
   * Searches the cache for a certificate with the following name
   *
   * @param name the name to be searched on
   * @return a list of certificates for the given name
   */
  public CertificateSet findCerts(Principal name) {
    CacheEntry e = head;
    while (e != null) {
      Name entryName = e.getName();
      if (entryName.equals(name)) {
        return new CertificateSet(e.getCerts());
      }
      e = e.next();
    }
    return null;
  }

  /**
   *
   * Adds a certificate to the cache. If the certificate is already present
   * for its subject name, it is not added again.
   *
   * @param cert to be added to the cache
   */
  public void addCertificate(X509Certificate cert) {
    Name name = (Name) cert.getSubjectDN();

    CacheEntry e = head, ePrev = null;
    while (e != null) {
      Name entryname = e.getName();
      if (entryname.equals(name)) {

        // if already there, then return
        X509Certificate[] alreadycerts = e.getCerts();
        for (int i = 0; i < alreadycerts.length; i++) {
          if (alreadycerts[i].equals(cert)) {
            return;
          }
        }

        // add the cert
        X509Certificate[] newcerts = new X509Certificate[alreadycerts.length + 1];
        System.arraycopy(alreadycerts, 0, newcerts, 0, alreadycerts.length);
        newcerts[alreadycerts.length] = cert;
        e.setCerts(newcerts);
        return;

      }
      ePrev = e;
      e = e.next();
    }
    // add a new entry
    X509Certificate[] newcerts = new X509Certificate[1];
    newcerts[0] = cert;
    e = new CacheEntry(this, name, newcerts);

    if (ePrev == null) {
      head = e;
    } else {
      ePrev.setSuccessor(e);
    }
  }

  /**
   *
   * Add all the certificates in the array to the cache
   */
  public void addCertificates(X509Certificate[] certs) {
    for (int i = 0; i < certs.length; i++) {
      addCertificate(certs[i]);
    }
  }

  /**
   * Adds all certificates of the in-memory certificate graph to this cache
   */
  public void addMemoryCache() {
    addCertificates(CertificateGraph.Graph().getCertificates());
  }

  /**
   * Adds all certificates of this cache to the in-memory
   * certificate graph
   */
  public void initMemoryCache() {
    CacheEntry e = head;
    while (e != null) {
      X509Certificate[] chain = e.getCerts();
      for (int i = 0; i < chain.length; i++) {
        CertificateGraph.Graph().addCertificate(chain[i]);
      }
      // next cert
      e = e.next();
    }
  }

  /**
   *
   * Cleans up the cache by removing all expired certificates
   */
  public void cleanup() {
    CacheEntry e = head, ePrev = null;
    Date d = new Date();
    while (e != null) {

      X509Certificate[] certs = e.getCerts();
      Vector alive = new Vector();

      // Add all non expired to a vector
      for (int i = 0; i < certs.length; i++) {
        if (d.before(certs[i].getNotAfter())) {
          alive.addElement(certs[i]);
        }
      }

      if (alive.size() == 0) {
        // remove the entire entry
        if (ePrev == null) {
          head = e.next();
        } else {
          ePrev.setSuccessor(e.next());
        }
        // next
        e = e.next();

      } else if (alive.size() != certs.length) {
        // some certs have died, so update list
        X509Certificate[] newlist = new X509Certificate[alive.size()];
        for (int i = 0; i < newlist.length; i++) {
          newlist[i] = (X509Certificate) alive.elementAt(i);
        }
        e.setCerts(newlist);
        ePrev = e;
        e = e.next();
      } else {
        // next
        ePrev = e;
        e = e.next();
      }
    }
  }

  /**
   *
   * Writes the current cache to the stream as an INI file. Depending on the
   * write mode only some certificates may be written. Each entry is
   * CRC-protected and encrypted.
   *
   * @param stream Output stream where the cache is written
   * @param processmode its either USER_CERT_ONLY or CROSS_CERT_ONLY or
   *          USER_AND_CROSS_CERT
   */
  public void write(OutputStream stream, int processmode)
      throws UserFatalException, IllegalArgumentException {
    if (processmode != CROSS_CERT_ONLY && processmode != USER_CERT_ONLY
        && processmode != USER_AND_CROSS_CERT) {
      throw new IllegalArgumentException("Invalid write mode specified");
    }

    CacheEntry e = head;
    IniFile inf = new IniFile();

    while (e != null) {
      // Here we add the component name as the section name and the
      // certificate name and encrypted byte array as the key=value.

      Name name = e.getName();
      X509Certificate[] certs = e.getCerts();
      String nrfc = name.toString().toLowerCase();
      for (int i = 0; i < certs.length; i++) {

        if ((processmode == USER_CERT_ONLY && !isUserCertificate(certs[i]))
            || (processmode == CROSS_CERT_ONLY && !isCrossCertificate(certs[i]))) {
          // continue processing next cert
          continue;
        }

        String num = Integer.toString(i);
        if (num.length() == 1) {
          num = "0" + num;
        }

        String certAndIndex = "Certificate" + num;

        // Prepend the CRC and encrypt the certificate
        String b64 = protectEntry(nrfc, certAndIndex, certs[i]);

        inf.putString(nrfc, "@" + certAndIndex, b64);
      }
      e = e.next();
    }

    // Finished building the file, write it out
    inf.writeStream(stream);
  }

  /**
   * @return true if this certificate is an end user certificate, that is
   * not an issuing CA certificate
   */
  private boolean isUserCertificate(X509Certificate cert) {
    boolean isUCert = false;
    if (cert != null) {
      isUCert = !X509Certificate.isCertIssuingCaCert(cert, CertVerifier.readForceV1CertsAsCAUsage());
    }
    return isUCert;
  }

  /**
   * @return true if this certificate is an issuing CA certificate
   */
  private boolean isCrossCertificate(X509Certificate cert) {
    boolean isCross = false;
    if (cert != null) {
      isCross = X509Certificate.isCertIssuingCaCert(cert, CertVerifier.readForceV1CertsAsCAUsage());
    }
    return isCross;
  }

  /**
   * Parse the data from the input stream and add it to this cache
   *
   * @param inputstream
   */
  public void parse(InputStream inputstream) throws UserFatalException {
    loadCache(new IniFile(inputstream));
  }

  /**
   * Parse the data from the file.
   *
   * @param ini
   */
  private void loadCache(IniFile ini) throws UserFatalException {
    try {
      Enumeration e = ini.getSectionNames();

      String nextname;
      String nrfc;
      CacheEntry newEntry = null;

      Vector vector = null;

      // Position on the last cache entry in the list
      CacheEntry lastEntry = head;
      if (lastEntry != null) {
        while (lastEntry.next() != null) {
          lastEntry = lastEntry.next();
        }
      }

      // Process the certificates and add each one together
      while (e.hasMoreElements()) {
        nextname = (String) e.nextElement();
        nrfc = nextname;
        Vector v = ini.getSection(nextname);
        if (v == null) {
          // Nothing here
          continue;
        }

        int max = v.size();
        vector = new Vector();
        for (int j = 0; j < max; j++) {
          // recreate original formatting of the cert name , cert index
          String element = (String) v.elementAt(j);

          // Parse each line of text
          int m = element.indexOf('=');
          String certindex = element.substring(1, m);
          String b64 = element.substring(m + 1);

          if (certindex.startsWith("Certificate")) {
            // valid name - now decrypt the certificate
            byte[] certbytes = unprotectEntry(b64, nextname, certindex);
            vector.addElement(new X509Certificate(certbytes));
          }
        }

        X509Certificate[] list = new X509Certificate[vector.size()];
        for (int j = 0; j < list.length; j++) {
          list[j] = (X509Certificate) vector.elementAt(j);
        }

        Name entryName = new Name(nrfc);
        CacheEntry existing = head;
        while (existing != null && !existing.getName().equals(entryName)) {
          existing = existing.next();
        }
        if (existing != null) {
          // merge into the entry already held for this name
          X509Certificate[] old = existing.getCerts();
          Vector merged = new Vector();
          for (int j = 0; j < old.length; j++) {
            merged.addElement(old[j]);
          }
          for (int j = 0; j < list.length; j++) {
            if (!merged.contains(list[j])) {
              merged.addElement(list[j]);
            }
          }
          X509Certificate[] all = new X509Certificate[merged.size()];
          merged.copyInto(all);
          existing.setCerts(all);
          continue;
        }

        newEntry = new CacheEntry(this, entryName, list);

        if (lastEntry == null) {
          head = newEntry;
          lastEntry = head;
        } else {
          lastEntry.setSuccessor(newEntry);
          lastEntry = newEntry;
        }

      }
    } catch (Exception ee) {
      throw new UserFatalException("Failed parsing cache file", ee);
    }
  }

  /**
   * Derives a 128-bit CAST key and an 8-byte IV from a passphrase. They are
   * used for all entries in the cache.
   */
  private void initCipher() {
    // Generate a key based on a password to store in the cache
    ExtendedHasher eh = new ExtendedHasher();
    eh.setInput(Util.toASCIIBytes(PASSPHRASE));

    byte[] keybytes = eh.getOutput(KEY_SIZE_BITS / 8, HASH_ITERATIONS);
    secretKey = new SecretKey(keybytes, "CAST-128");
    byte[] ivbytes = eh.getOutput(8, HASH_ITERATIONS);
    ivSpec = new javax.crypto.spec.IvParameterSpec(ivbytes);
  }

  /**
   * Protects and encrypts the entry with CRC
   *
   * @param nameRFC name to be used as part of structure that's CRCed
   * @param certandindex the label of the cert to be protected.
   * @param oldcert certificate to be protected
   * @return the base64 data for the line
   * @exception com.solrator.toolkit.exceptions.UserFatalException
   */
  private String protectEntry(String nameRFC, String certandindex,
                              X509Certificate oldcert) throws UserFatalException {
    try {
      byte[] certarray = oldcert.getEncoded();
      byte[] infobytes =  new byte[nameRFC.length()
                                   + certandindex.length()
                                   + certarray.length];
      System.arraycopy(Util.toASCIIBytes(nameRFC), 0, infobytes, 0, nameRFC.length());
      System.arraycopy(Util.toASCIIBytes(certandindex), 0, infobytes, nameRFC.length(), certandindex.length());
      System.arraycopy(certarray, 0, infobytes, nameRFC.length() + certandindex.length(), certarray.length);
      int crc = new CRC().calculateCRC(infobytes);

      // Allocate bytes for CRC and add to the beginning
      byte[] protectedbytes = new byte[infobytes.length + 2];
      protectedbytes[0] = (byte) ((crc >> 8) & 0xFF);
      protectedbytes[1] = (byte) (crc & 0xFF);
      System.arraycopy(infobytes, 0, protectedbytes, 2, infobytes.length);

      Cipher cypher = Cipher.getInstance("CAST5/CBC/PKCS5Padding",  "Entrust" );
      cypher.init(Cipher.ENCRYPT_MODE,
          secretKey,
          ivSpec);
      byte[] encryptedcert = cypher.doFinal(protectedbytes);
      String retval = Util.toASCIIString(Util.Base64Encode(encryptedcert));

      // Use PEMString to wrap the line.
      PEMString pstr = new PEMString(retval);
      retval = pstr.getPemString();
      return retval;
    } catch (Exception e) {
      throw new UserFatalException("Could not protect entries in cache", e);
    }
  }

  /**
   * Unprotects the entry. Decrypts the base64 data. The CRC is validated and
   * the original certificate data is returned.
   *
   * @param b64 the base64 encoded string line from disk
   * @param nextname of the section component
   * @param certindex of the next certificate
   * @return the unprotected certificate data
   * @exception com.solrator.toolkit.exceptions.UserFatalException on
   *              decryption failure or tampered data on disk
   */
  private byte[] unprotectEntry(String b64, String nextname, String certindex)
      throws UserFatalException {
    try {

      // Decrypted protected certificate
      Cipher cypher = Cipher.getInstance("CAST5/CBC/PKCS5Padding",  "Entrust" );
      cypher.init(Cipher.DECRYPT_MODE,
          secretKey,
          ivSpec);
      byte[] protectedcert = cypher.doFinal(Util.Base64Decode(Util.toASCIIBytes(b64)));

      // Strip off the CRC to get the original data
      byte[] origcertdata = new byte[protectedcert.length - 2];
      System.arraycopy(protectedcert, 2, origcertdata, 0, origcertdata.length);

      byte[] crcbytes = new byte[2];
      crcbytes[0] = protectedcert[0];
      crcbytes[1] = protectedcert[1];

      // Verify the CRC
      int crc = new CRC().calculateCRC(origcertdata);
      byte[] calc_crcbytes = new byte[2];
      calc_crcbytes[0] = (byte) ((crc >> 8) & 0xFF);
      calc_crcbytes[1] = (byte) (crc & 0xFF);

      if (calc_crcbytes[0] != crcbytes[0] || calc_crcbytes[1] != crcbytes[1]) {
        throw new UserFatalException("CRC check failed.");
      }

      // Now check if the component name and index label
      // match the decrypted data
      StringBuffer compinf = new StringBuffer(nextname + certindex);
      for (int i = 0; i < compinf.length(); i++) {
        if (compinf.charAt(i) != (char) (origcertdata[i] & 0xFF)) {
          zeroize(protectedcert);
          zeroize(origcertdata);
          throw new UserFatalException("The value for entry " + certindex
              + " has been tampered.");
        }
      }

      int offset = nextname.length() + certindex.length();
      byte[] certdata = new byte[origcertdata.length - offset];
      System.arraycopy(origcertdata, offset, certdata, 0, certdata.length);

      // clean-up the temporary byte arrays
      zeroize(protectedcert);
      zeroize(origcertdata);

      return certdata;
    } catch (Exception e) {
      throw new UserFatalException("Failed unprotecting data", e);
    }
  }

  /**
   * zeroize a byte array
   * @param arr the array to be zeroized
   */
  private synchronized void zeroize(byte[] arr) {
    if (arr == null) {
      return;
    }
    for (int i = 0; i < arr.length; i++) {
      arr[i] = (byte) 0;
    }
  }

  /**
   *
   * Returns the certificates for the name if it is a directory name.
   *
   * @param name Name to search for its associated certificate
   * @exception CertificationException
   *
   * @return the certificates, or null if none were found
   */
  public CertificateSet findCerts(GeneralName name) throws CertificationException {
    CertificateSet res = null;

    if (name.getType() != GeneralName.directoryName) {
      // unsupported at this time
      return res;
    }

    res = findCerts((Principal) name.getName());

    return res;
  }
}
