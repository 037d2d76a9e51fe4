package com.solrator.toolkit.asn1.tsp;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.SignatureException;
import java.security.cert.Certificate;

public abstract class TimeStampToken implements ASN1Type{

/**
 * Package-private so the concrete subclass can fill them; nothing in this class assigns them, so
 * they stay null until a subclass does.
 */
TSTInfo tstInfo          = null;
X509Certificate tsaCert  = null;

/**
 * Creates a CMSTimeStampToken and decodes source into it; the concrete class is the only
 * implementation this class creates.
 */
public static TimeStampToken newInstance(ASN1Object source)
  throws ClassNotFoundException, CodingException
{
  Class cls = null;
  try {
    // Loaded by name, so this class has no compile-time reference to it; if it is not on the
    // classpath, a ClassNotFoundException with a readable message is thrown.
    cls = Class.forName("com.solrator.toolkit.asn1.tsp.CMSTimeStampToken");
  } 
  catch (ClassNotFoundException e) {
    throw new ClassNotFoundException(
      "The JTK jar file containing the 'CMS' functionality is required when doing time-stamping");
  }
  TimeStampToken newTimeStampToken;
  try {
    // Requires an accessible no-argument constructor; the two failures below become
    // RuntimeException, not checked exceptions.
    newTimeStampToken = (TimeStampToken) cls.newInstance();
  }
  catch (IllegalAccessException e) {
    throw new RuntimeException(
      "Logic error: TimeStampToken should always be able to access the CMSTimeStampToken(): "+e.toString());
  }
  catch (InstantiationException e) {
    throw new RuntimeException(
      "Logic error: TimeStampToken should always be able to instantiate CMSTimeStampToken using CMSTimeStampToken(): "+e.toString());
  }

  newTimeStampToken.decode(source);
  
  return newTimeStampToken;
}

public TSTInfo getTstInfo()
{
  return this.tstInfo;
}

public X509Certificate getTsaCert()
{
  return this.tsaCert;
}

/**
 * Verifies the signature using tsaCert.
 * 
 * Note: in cases were the tsaCert is not included in the parsed structure,
 * getTsaCert() will return null. In such cases, or where you wish to use
 * a certificate different from the one included in the structure, use
 * verifySignature(X509Certificate tsaCert) to verify the signature.
 * 
 * @throws SignatureException
 */
public void verifySignature() throws SignatureException
{
  // Fails with SignatureException rather than NullPointerException when the structure carried no
  // TSA certificate.
  if (tsaCert == null) {
    throw new SignatureException("The TimeStamp Authority certificate is not included in the TimeStampToken structure");
  }
  verifySignature(tsaCert);
}

public abstract void decode(ASN1Object source)
  throws CodingException, SecurityException;

public abstract ASN1Object toASN1Object()
  throws CodingException;

/**
 * @param signerCert The certificate to be compared with the certificate
 * doing the signing.
 * @return Whether the signerCert is certifying the time at which the timestamp was created.
 */
public abstract boolean isSigner(X509Certificate signerCert);

/**
 * @param signerCert The certificate to be verify the TimeStampToken with.
 * @throws SignatureException
 */
public abstract void verifySignature(X509Certificate signerCert)
  throws SignatureException;

/**
 * Get the certificates included in the signed TimeStampToken.
 * 
 * @return The certificates included in the signed TimeStampToken.
 */
public abstract Certificate[] getCertificates();

/**
 * Get the TSA certificate hash as a byte array.
 * @return tsaCertHash
 * 
 */
public abstract byte[] getTsaCertHash();

/**
 * Get the TSA certificate issuer as a GeneralNames object.
 * @return tsaCertIssuer
 * 
 */
public abstract GeneralNames getTsaCertIssuer();

/**
 * Get the TSA certificate serial number as a biginteger.
 * @return tsaCertSerialNumber
 * 
 */
public abstract BigInteger getTsaCertSerialNumber();

/**
 * Returns the exception text instead of throwing when encoding fails.
 */
public String toString()
{
  try {
    return (ASN1.print(this.toASN1Object()));
  }
  catch (Exception e) {
    return (e.toString());
  }
}

}
