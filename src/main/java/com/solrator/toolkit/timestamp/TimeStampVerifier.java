package com.solrator.toolkit.timestamp;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.asn1.tsp.MessageImprint;
import com.solrator.toolkit.asn1.tsp.TimeStampToken;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.TimeStampException;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.certstore.CollectionCS;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.ExtendedKeyUsage;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * The verifier used to verify time-stamp tokens when they are received from a TSA
 *
 * @see TimeStampClient
 * @see TimeStampToken
 */
public class TimeStampVerifier {
  
  /**
   * By default, the extended key-usage extension of the TSA certificate is not required to be marked critical
   */
  public static final boolean DEFAULT_ENFORCE_TSA_EXTENDED_KEY_USAGE_CRITICALITY = false;
  
  /**
   * The TSA certificate provided by the user
   */
  private X509Certificate tsaCert;
  
  /**
   * The CertVerifier used to validate the time-stamping certificate when it is provided by the Timestamping Authority 
   */
  private CertVerifier certVerifier;
  
  /**
   * flag used to enforce the critical bit of the ExtendedKeyUsage when validating the time-stamping certificate
   */
  private boolean enforceExtendedKeyUsageCriticality;
  
  /**
   * Creates the verifier with the CertVerifier <code>certVerifier</code>
   * 
   * @param certVerifier the CertVerifier used to validate the time-stamping certificate when it is provided by the Timestamping Authority
   * 
   * @see #setTsaCert(X509Certificate)
   * @see #resolveTsaCert(TimeStampToken)
   */
  public TimeStampVerifier(CertVerifier certVerifier) {
    if (certVerifier == null) {
      throw new IllegalArgumentException("'certVerifier' cannot be null");
    }
    this.certVerifier = certVerifier;
    // Off by default: the extended key-usage extension must be present with the single
    // timeStamping purpose, but need not be critical.
    enforceExtendedKeyUsageCriticality = DEFAULT_ENFORCE_TSA_EXTENDED_KEY_USAGE_CRITICALITY;
  }

  /**
   * Sets a TSA certificate specified by the user. It is used only when the time-stamp token contains
   * no TSA certificate and none is found in the certificate store of the CertVerifier, and only if it
   * signed the time-stamp token.
   *   
   * @param tsaCert the TSA certificate provided by the user
   */
  public void setTsaCert(X509Certificate tsaCert) {
    // May stay null. It is consulted only as the last fallback in resolveTsaCert.
    this.tsaCert = tsaCert;
  }
  
  /**
   * Sets whether the extended key-usage extension of the TSA certificate must be marked critical
   * when validating the time-stamp signing certificate.
   * 
   * @param enforceExtendedKeyUsageCriticality the flag
   * 
   * @see #DEFAULT_ENFORCE_TSA_EXTENDED_KEY_USAGE_CRITICALITY
   */
  public void enforceTSAExtendedKeyUsageCriticality(boolean enforceExtendedKeyUsageCriticality) {
    this.enforceExtendedKeyUsageCriticality = enforceExtendedKeyUsageCriticality;
  }
  
  /**
   * Verifies the time-stamp <code>token</code> which corresponds to the <code>data</code>
   * 
   * @param data the data that the time-stamp token corresponds to; must NOT be null
   * @param timeStampToken the time-stamp token to be verified; must NOT be null
   * 
   * @return the TSA certificate which signed the time-stamp token; the certificate is not null
   * 
   * @throws TimeStampException thrown if the time-stamp token is not valid, or it does not correspond to the the time-stamping data
   * @throws IllegalArgumentException throws if <code>data</code> or <code>timeStampToken</code> are null
   */
  public X509Certificate verify(byte[] data, TimeStampToken timeStampToken) throws TimeStampException, IllegalArgumentException {
    // The token is checked before the data, so when both are null the token error is reported.
    if (timeStampToken == null) {
      throw new IllegalArgumentException("'timeStampToken' cannot be null");
    }
    if (data == null) {
      throw new IllegalArgumentException("'data' cannot be null");
    }
    
    // Extract the message imprint from the time-stamp token to know what algorithm to use to hash the data
    MessageImprint messageImprint = timeStampToken.getTstInfo().getMessageImprint();
    
    // Hash the data using the same algorithm as the time-stamp token
    MessageImprint expectedMessageImprint = null;
    try {
      // The data is hashed with the algorithm named in the token, not a configured one. Only the
      // digest bytes are then compared.
      expectedMessageImprint = new MessageImprint(messageImprint.getHashAlgorithm());
      expectedMessageImprint.calculateHashedMessage(data);
    } catch (Exception ex) {
      throw new TimeStampException("The time-stamp validation/verification failed", ex);
    }
    
    // Compare calculated hashed message with the one found in the time-stamp token
    if (!Arrays.equals(messageImprint.getHashedMessage(), expectedMessageImprint.getHashedMessage())) {
      throw new TimeStampException("The time-stamp token does not correspond to the data provided (data may have been tampered)");
    }
    
    // Resolve and validate the TSA certificate
    return resolveTsaCert(timeStampToken);
  }
  
  /**
   * @see #verify(byte[], TimeStampToken)
   */
  public X509Certificate verify(InputStream dataStream, TimeStampToken timeStampToken) throws TimeStampException, IllegalArgumentException {
    if (timeStampToken == null) {
      throw new IllegalArgumentException("'timeStampToken' cannot be null");
    }
    if (dataStream == null) {
      throw new IllegalArgumentException("'data' cannot be null");
    }
    
    // Extract the message imprint from the time-stamp token to know what algorithm to use to hash the data
    MessageImprint messageImprint = timeStampToken.getTstInfo().getMessageImprint();
    
    // Hash the data using the same algorithm as the time-stamp token
    MessageImprint expectedMessageImprint = null;
    try {
      expectedMessageImprint = new MessageImprint(messageImprint.getHashAlgorithm());
      expectedMessageImprint.calculateHashedMessage(dataStream);
    } catch (Exception ex) {
      throw new TimeStampException("The time-stamp validation/verification failed", ex);
    }
    
    // Compare calculated hashed message with the one found in the time-stamp token
    if (!Arrays.equals(messageImprint.getHashedMessage(), expectedMessageImprint.getHashedMessage())) {
      throw new TimeStampException("The time-stamp token does not correspond to the data provided (data may have been tampered)");
    }
    
    // Resolve and validate the TSA certificate
    return resolveTsaCert(timeStampToken);
  }

  /**
   * Resolves the TSA signer certificate that will be used 
   * 
   * @param timeStampToken the timeStampToken
   * 
   * @return the timestamp signer certificate
   * 
   * @throws TimeStampException thrown if the correct TSA certificate could not be resolved
   */
  X509Certificate resolveTsaCert(TimeStampToken timeStampToken) throws TimeStampException {
    // Use the TSA certificate from the token; otherwise search the certificate store, then the user provided certificate
    X509Certificate tsaCert = timeStampToken.getTsaCert();
    // Sources in order: the certificate carried in the token, a certificate store search, then the
    // certificate from setTsaCert.
    if (tsaCert != null) {
      // The certificate carried in the token must be the one that signed it
      if (!timeStampToken.isSigner(tsaCert)) {
        // A carried certificate that did not sign fails outright. The store and the user-set
        // certificate are not tried.
        throw new TimeStampException("The time-stamp could not be verified: The TimeStamp Authority certificate in the time-stamp token did not sign the time-stamp token");
      }
    } else {
      // Search the certificate verifier
      tsaCert = findTsaCert(timeStampToken);
      if (tsaCert == null) {
        // Check user provided certificate
        if (timeStampToken.isSigner(this.tsaCert)) {
          tsaCert = this.tsaCert;
        } else {
          throw new TimeStampException("The time-stamp could not be verified: The proper TimeStamp Authority certificate was not provided, could not be found in the certificate verifier, and does not exists in the time-stamp token");
        }
      }
    }
    
    // Validate the TimeStamp Authority certificate
    validateTsaCert(tsaCert);
    
    // Whichever source supplied the certificate, it has passed validateTsaCert before being
    // returned.
    return tsaCert;
  }
  
  /**
   * Validates the TSA signer certificate: checks the extended key-usage extension and validates the certificate
   * 
   * @param tsaCert the TSA signer certificate to validate
   * 
   * @throws TimeStampException thrown if the certificate could not be validated
   */
  void validateTsaCert(X509Certificate tsaCert) throws TimeStampException {
    // Check the extended key-usage extension of the TSA certificate
    try {
      ExtendedKeyUsage eku = null;
      try {
        // A malformed extension and a missing one are reported separately. Both are wrapped below
        // under one message.
        eku = (ExtendedKeyUsage)tsaCert.getExtension(ExtendedKeyUsage.oid);
      } catch (X509ExtensionInitException extEx) {
        throw new TimeStampException("Must contain a valid extended key-usage extension", extEx);
      }
      
      //  Must have the ExtendedKeyUsage extension
      if (eku == null) {
        throw new TimeStampException("Must have an extended key-usage extension");
      }
      
      // Marked critical
      if (enforceExtendedKeyUsageCriticality && !eku.isCritical()) {
        throw new TimeStampException("Extended key-usage extension must be a critical extension");
      }
      
      // Must only have the timeStamping key purpose
      ObjectID[] keyPurposes = eku.getKeyPurposeIDs();
      // Exactly one purpose is allowed. For example, {timeStamping, codeSigning} has length 2 and
      // is rejected.
      if ((keyPurposes == null) || (keyPurposes.length != 1) || !keyPurposes[0].equals( ExtendedKeyUsage.timeStamping)) {
        throw new TimeStampException("Extended key-usage extension must contain only one instance of the 'timeStamping' key-purpose identifier");
      }
    } catch (TimeStampException tsEx) {
      throw new TimeStampException("Time-stamp verification failed: The TimeStamp Authority certificate is invalid", tsEx);
    }
    
    // Validates the TSA signer certificate
    try {
      // The extended key-usage checks run first, so chain validation is skipped for certificates
      // that fail them.
      certVerifier.validate(tsaCert);
    } catch (CertificationException validateEx) {
      // Could not verify the TSA certificate --> verification failed 
      throw new TimeStampException("Time-stamp validation failed: The TimeStamp Authority certificate validation failed, so the time-stamp cannot be trusted", validateEx);
    }
  }
  
  /**
   * Tries to find the TSA certificate using the certificate store of the <code>certVerifier</code>
   * 
   * @param timeStampToken the time-stamp token
   * 
   * @return the TSA certificate or null if it cannot be found
   */
  private X509Certificate findTsaCert(TimeStampToken timeStampToken) {
    CollectionCS certStore = certVerifier.getCertificateStore();
    
    // First check the GeneralName of the TSA and the serial number
    BigInteger tsaCertSerialNo = timeStampToken.getTsaCertSerialNumber();
    GeneralName tsaGN = timeStampToken.getTstInfo().getTsa();
    
    // TSA specified using GeneralName is of type directory name
    if ((tsaCertSerialNo != null) && (tsaGN != null) && tsaGN.getType() == GeneralName.directoryName) {
      CertificateSet certSet = null;
      try {
        Name tsaName = (Name)tsaGN.getName();
        certSet = certStore.find(tsaName);
      } catch (ClassCastException castEx) {
        // Thrown because the name does not refer to a Name, but some other implementation of the GeneralName interface
        // do nothing, and try the method below
      }
      if (certSet != null) {
        // Matches the serial number
        X509Certificate[] certs = certSet.getCertificates();
        for (int i = 0, tot = certs.length ; i < tot ; ++i) {
          // A certificate must match the serial number and must also have signed the token, so a
          // match on name and serial alone is skipped.
          if ((certs[i] != null) && (tsaCertSerialNo.equals(certs[i].getSerialNumber())) && timeStampToken.isSigner(certs[i])) {
            return certs[i];
          }
        }
      }
    }
    
    // Brute-force method. Find a trusted certificate that signed the time-stamp token
    X509Certificate[] trustedCerts = certStore.getTrustedCertificates();
    // A null list or no match returns null, and resolveTsaCert then falls back to the user-set
    // certificate.
    if (trustedCerts == null) {
      return null;
    }
    for (int i = 0, tot = trustedCerts.length ; i < tot ; ++i) {
      if ((trustedCerts[i] != null) && (timeStampToken.isSigner(trustedCerts[i]))) {
        return trustedCerts[i];
      }
    }
    
    // Not found
    return null;
  }
  
}
