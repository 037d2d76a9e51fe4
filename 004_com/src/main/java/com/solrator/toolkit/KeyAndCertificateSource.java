package com.solrator.toolkit;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.certstore.CollectionCS;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.util.Hashtable;
import java.util.Map;

/**
    This implementation of KeyAndCertContainer can be used to produce an
    object which encapsulates the signing, verification and encryption
    keys and certificates for an entity.
    CA certificates can be provided as well.
**/

public class KeyAndCertificateSource implements KeyAndCertContainer
{
   /**
    * Set only by the User constructor. When it is non-null, decryption key and certificate lookups
    * ask the User first and use the local map only as a fallback.
    */
   private User user;
   private CertVerifier certVerifier;
   private PrivateKey signingKey;
   private X509Certificate verificationCertificate;
   private X509Certificate encryptionCertificate;
   private X509Certificate[] caCertificateChain;
   /**
    * Keyed by the decimal serial number, a colon, then the issuer's comparable string. For example,
    * serial 255 gives "255:" followed by the issuer string. Values are KeyCertPair objects.
    */
   private Map decryptionKeyMap = new Hashtable();


  /**
     Constructs an empty key and certificate source.
  **/
   public KeyAndCertificateSource()
   {
   }

/**
    Constructs an empty key and certificate source with nothing
    but certificate validation information.  This may be
    useful for both signature verification and data encryption in
    the case where private keys are not involved.
    @param certVerifier a CertVerifier object encapsulating root of trust,
           certificate store, and verification options
**/
   public KeyAndCertificateSource(CertVerifier certVerifier)
   {
      // Only the verifier is set, and keys, certificates and chain stay null. getCertificateChain
      // then falls back to the verifier's root of trust.
      this.certVerifier = certVerifier;
   }

/**
    Constructs a key and certificate source which is populated with
    the signing, verification, and encryption, keys and certificates
    of the given User object, as well as the certVerifier
    and CA certificates from it.
**/
public KeyAndCertificateSource(User user)
             throws UserFatalException, UserNotLoggedInException
   {
      // These fields keep the references the User returned at construction time. Only the two
      // lookup methods consult the User again later.
      certVerifier = (CertVerifier) user.getCertVerifier();
      signingKey = user.getSigningKey();
      verificationCertificate = user.getVerificationCertificate();
      encryptionCertificate = user.getEncryptionCertificate();
      caCertificateChain = user.getCaCertificateChain();
      this.user = user;
   }

  /**
     Gets the CollectionCS certificate store set in the source. 
     @return the CollectionCS certificate store if one has been set,
            null otherwise
  **/
   public CollectionCS getCertStore()
   {
      if(certVerifier != null) {
         // The cast throws ClassCastException if the verifier holds a store of another type.
         return (CollectionCS) certVerifier.getCertificateStore();
      }
      else {
         return null;
      }
   }

  /**
     Gets the CollectionCS certificate store set in the source. 
     @return the CollectionCS certificate store if one has been set,
            null otherwise
  **/
   public CollectionCS getCertificateStore()
   {
      // Same result as getCertStore.
      if(certVerifier != null) {
         return (CollectionCS) certVerifier.getCertificateStore();
      }
      else {
         return null;
      }
   }

  /**
     Gets certVerifier stored in the source.
     (Or null if none has been set.)
    
     @return the CertVerifier object if one has been set,
            otherwise null
  **/
   public CertVerifier getCertVerifier()
   {
      return certVerifier;
   }

  /**
     Gets the private key used for signing.
    
     @return a private key for signing
  **/
   public PrivateKey getSigningKey()
   {
      return signingKey;
   }


  /**
     Gets the  certificate used to verify signatures.
     (The public key in the returned certificate
     corresponds to the signing key, above.)
    
     @return a certificate with the verification public key

  **/
   public X509Certificate getVerificationCertificate()
   {
      return verificationCertificate;
   }


  /**
     Gets the  certificate used for data encryption.
     This certificate is only significant
     if the source is for an encryption recipient.
    
     @return a certificate with the recipient's encryption public key,
             or null if the source has no encryption key/certificate set
  **/
   public X509Certificate getEncryptionCertificate()
   {
      return encryptionCertificate;
   }

  /**
     Gets the decryption key corresponding to the certificate
     with given issuerName and serialNumber.  This key will only
     be found if a decryption key/certificate pair has been added,
     either explicitly through the <i>addDecryptionKeyInfo</i> method
     or implicitly, by the User this source was constructed from.
    
     @param issuerName  the issuer name of the key's corresponding certificate
     @param serialNumber the BigInteger serial number of the key's corresponding
             certificate
    
     @return a private key for decryption
  **/
   public PrivateKey getDecryptionKey(Name issuerName,
                    BigInteger serialNumber)
   {
      PrivateKey key = null;
      // A UserNotLoggedInException counts as a miss, so the local map is still tried.
      if(user != null) {
         try {
            key = user.getUserPrivateKey(issuerName, serialNumber);
         }
         catch(UserNotLoggedInException e) { 
            key = null;
         }
      }

      if(key == null) {
         // The key must be built exactly as in addDecryptionKeyInfo. Both arguments must be
         // non-null whenever the User finds nothing, since the key is built from them.
         String keyId = serialNumber.toString() + ':' + issuerName.getComparableString();
         KeyCertPair keyCertPair = (KeyCertPair) decryptionKeyMap.get(keyId);
         if(keyCertPair != null) {
            key = keyCertPair.getPrivateKey();
         }
      }

      return key;
   }


  /**
     Gets the certificate corresponding to the certificate
     with the given issuerName and serialNumber.  This certificate
     will only be found if a certificate has been added,
     either explicitly through the <i>addDecryptionKeyInfo</i> method
     or implicitly, by the User this source was constructed from.
    
     @param issuerName  the issuer name of the certificate to be found
     @param serialNumber the BigInteger serial number of the certificate to be found
    
     @return the certificate, if it is found
  **/
   public X509Certificate getCertificate(Name issuerName,
                    BigInteger serialNumber)
   {

      X509Certificate certificate = null;
      if(user != null) {
         try {
            certificate = user.getUserCertificate(issuerName, serialNumber);
         }
         catch(UserNotLoggedInException e) { 
            certificate = null;
         }
      }

      if(certificate == null) {
         // Same key format as getDecryptionKey, so a pair added for decryption also answers
         // certificate lookups.
         String keyId = serialNumber.toString() + ':' + issuerName.getComparableString();
         KeyCertPair keyCertPair = (KeyCertPair) decryptionKeyMap.get(keyId);
         if(keyCertPair != null) {
            certificate = keyCertPair.getCertificate();
         }
      }

      return certificate;
   }

  /**
     Gets certificate chain for verification certificate.
    
     @return certificate chain array, if one has been set,
            otherwise, if certVerifier is non-null, a chain with
            its root of trust in element 0, otherwise
            a zero length array
  **/
   public X509Certificate[] getCertificateChain()
   {
      // The fallback chain is cached in the field, so later calls return the same array until
      // setCaChain replaces it. The field itself is returned, not a copy, so changes made by a
      // caller show in later calls.
      if(caCertificateChain == null) {
         if(certVerifier == null) {
            return new X509Certificate[0];
         }
         caCertificateChain = new X509Certificate [] { certVerifier.getRootOfTrust() };
      }
      return caCertificateChain;
   }



  /**
     Sets the signing key and verification certificate for the
     key and certificate source.
    
     @param signingKey a valid signing key
     @param verificationCertificate a certificate with a verification
            key corresponding to signingKey
    
     @throws InvalidKeyException - if the verification certificate
            has a keyUsage extension in which neither digitalSignature
            nor nonRepudiation is set
    
     @throws NullPointerException - if a parameter is null
  **/
   public void setSigningInfo(PrivateKey signingKey,
                    X509Certificate verificationCertificate)
                    throws InvalidKeyException, NullPointerException
   {
      if(signingKey == null || verificationCertificate == null) {
         throw new NullPointerException("null parameter");
      }
      // A certificate with no KeyUsage extension is accepted for signing.
      KeyUsage keyUsage = verificationCertificate.getKeyUsageExtension();
      // bit 1: digitalSignature, bit 2: nonRepudiation
      if(keyUsage != null &&
          (keyUsage.get() & 1) == 0 &&
          (keyUsage.get() & 2) == 0) {
          throw new InvalidKeyException("The given key is not appropriate for signing.");
      }
      // Both fields are assigned only after the checks pass, so a rejected call leaves the
      // previous signing info in place.
      this.signingKey = signingKey;
      this.verificationCertificate = verificationCertificate;
   }


  /**
     Sets the certificate to be used for data encryption.
    
     @param encryptionCertificate a valid encryption certificate
  **/
   public void setEncryptionCertificate(X509Certificate encryptionCertificate)
   {
      this.encryptionCertificate = encryptionCertificate;
   }

  /**
     Adds a decryption key/certificate pair to the key and
     certificate source.
    
     @param decryptionKey a valid decryption key
     @param certificate a certificate with the corresponding
            encryption key
  **/
   public void addDecryptionKeyInfo(PrivateKey decryptionKey,
                    X509Certificate certificate)
   {
      // The certificate must be non-null. A second pair with the same issuer and serial replaces
      // the first.
      Name issuerName = certificate.getIssuerDN_2();
      java.math.BigInteger serialNumber = certificate.getSerialNumber();
      String keyId = serialNumber.toString() + ':' + issuerName.getComparableString();

      decryptionKeyMap.put(keyId,
            new KeyCertPair(certificate, decryptionKey));
   }


  /**
     Sets an array of certificates for CAs in the chain of
     certification authority.
     The order of the certificates is implied by
     the relationships expressed by their subject names
     and their signatures.
     No other structure, such as special position for a
     root CA certificate, is implied.
    
     @param cAchain array of certificates for a chain of CAs.
  **/
   public void setCaChain(X509Certificate[] cAchain)
   {
      // Passing null clears the chain, so the getters fall back to the verifier's root of trust
      // again.
      caCertificateChain = cAchain;
   }


  /**
     Gets array of certificate for CAs in the chain of
     certification authority.
    
     @return the array of CA certificates, if one has been set,
        otherwise, if certVerifier is non-null, a chain with
        its root of trust in element 0, or a zero length array
  **/
   public X509Certificate[] getCaCertificateChain()
   {
      // Shares the cached field with getCertificateChain, so a fallback built by either method is
      // returned by both.
      if(caCertificateChain == null) {
         if(certVerifier == null) {
            return new X509Certificate[0];
         }
         caCertificateChain = new X509Certificate [] { certVerifier.getRootOfTrust() };
      }
      return caCertificateChain;
   }


  /**
     Gets the decryption key corresponding to the certificate
     with the given issuer name and serial number.
     For this key to be found, a corresponding decryption
     key/certificate pair generally has to be added to the
     key and certificate source using <i>addDecryptionKeyInfo</i>.
    
     @param issuerName the issuer name of the key's corresponding certificate
     @param serialNumberStr the serial number of the certificate as a string
    
     @return the corresponding decryption key, if found
  **/
   public PrivateKey getDecryptionKey(Name issuerName,
                    String serialNumberStr) throws UserNotLoggedInException
   {
      // The string is parsed as a decimal number; a non-numeric value throws
      // NumberFormatException.
      return getDecryptionKey(issuerName,new BigInteger(serialNumberStr));
   }


}
