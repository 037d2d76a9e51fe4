package com.solrator.toolkit.asn1.cmpv1;

import com.solrator.toolkit.x509.policies.EntrustSigConfig;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;

/**

The class to work with the toolkit.
An object of this type can be created either from an ASN1 Object
representing a CertStatus extracted from a ASN1 DER encoded pkiconf
message, or by giving arguments sufficient to create one.
The ASN1 Object representing a CertStatus can be extracted
from an object of this type.
*/

public class CertStatus implements ASN1Type
{
   /**
    * Holds the array as given or decoded, not a copy; getCertHash returns this same array.
    */
   protected byte[] m_certhash;
   private BigInteger certRequestId;
   private PKIStatusInfo pkiStatusInfo;

   /**
      Creates a CertStatus object with a non-null
      hash of the certificate and the certificate request id.
      @param certHash a non-null hash of the certificate
      @param certRequestId the non-null id of the certificate request
   **/
   CertStatus(byte[] certHash, BigInteger certRequestId, PKIStatusInfo pkiStatusInfo)
   {
      // The non-short-circuit | evaluates both tests, and either null rejects. pkiStatusInfo may
      // be null and is then left out of the encoding.
      if (certHash==null | certRequestId==null) {
         throw new IllegalArgumentException("A CertStatus object must contain a certificate hash and a certificate request id");
      }else{
         this.m_certhash = certHash;
         this.certRequestId = certRequestId;
         this.pkiStatusInfo = pkiStatusInfo;         
      }
   }

   /**
      Creates a CertStatus object with a non-null certificate
      (used to generate the required cert hash) and the certificate request id
      
      @param cert the certificate for which to get the hash needed for the CertStatus.
            The hash algorithm is derived from the signature algorithm
            of the certificate
      @param certRequestId the non-null id of the certificate request
      @exception NoSuchAlgorithmException if the digest algorithm needed to
             hash the certificate is not installed.
   **/

   public CertStatus(X509Certificate cert, BigInteger certRequestId, PKIStatusInfo pkiStatusInfo)
                throws NoSuchAlgorithmException
   {
      if (cert==null | certRequestId==null) {
         throw new IllegalArgumentException("A CertStatus object must contain a certificate and a certificate request id");
      }else{
         // The hash algorithm follows the certificate's signature algorithm through
         // EntrustSigConfig. Certificates with different signature algorithms can therefore get
         // hashes from different digests.
         AlgorithmID signAlgoId = cert.getSignatureAlgorithm();
         EntrustSigConfig.SingleAlgSigConfig algSigConfig = EntrustSigConfig.getInstance(
                    new com.solrator.toolkit.asn1.structures.AlgorithmID(
                       signAlgoId.getAlgorithm(),
                       signAlgoId.getParameter()
                    )
                 );
         com.solrator.toolkit.asn1.structures.AlgorithmID certStatusHashAlgoId =
                 new com.solrator.toolkit.asn1.structures.AlgorithmID(algSigConfig.getHashAlgorithmOid());
         // A digest that is not installed surfaces as NoSuchAlgorithmException.
         this.m_certhash = cert.getFingerprint(certStatusHashAlgoId.getMessageDigestInstance().getAlgorithm());
         this.certRequestId = certRequestId;
         this.pkiStatusInfo = pkiStatusInfo;
      }
   }


   /**
      Creates a CertStatus object from an ASN1 Object.
      This constructor is used only when decoding an ASN1
      object.
      @param obj the ASN1 object which should be DER encoding of a CertStatus
    **/
   public CertStatus(ASN1Object obj) throws CodingException
   {
      decode(obj);
   }

   /**
      Creates an ASN1 object for certStatus.
    **/
   public ASN1Object toASN1Object()
   {
      SEQUENCE sequence = new SEQUENCE();
      // decode reads components by position, so the order must stay hash, request id, then
      // optional status info.
      sequence.addComponent(new OCTET_STRING(m_certhash));
      sequence.addComponent(new INTEGER(certRequestId));
      if(pkiStatusInfo != null){
        sequence.addComponent(pkiStatusInfo.toASN1Object());
      }
      return sequence;
   }


   /**
      Gets the certificate's hash.
      @return the hash of the certificate
    **/
   public byte[] getCertHash()
   {
      return m_certhash;
   }


   /**
      Gets the certificate request id.
      @return the id
    **/
   public BigInteger getCertRequestId()
   {
      return certRequestId;
   }

   /**
      Gets the PKIStatusInfo object.
      @return the PKIStatusInfo object in this certstatus, or null if there is none.
   **/
   public PKIStatusInfo getPKIStatusInfo()
   {
      return pkiStatusInfo;
   }

   /**
            this method is not meant to be called.
            used only internally when first creating
            an object such as during decoding.
   **/

   public void decode(ASN1Object obj) throws CodingException
   {
      if (obj == null) {
         throw new IllegalArgumentException("'obj' cannot be null");
      }
      // Cleared first so a failed decode does not keep the previous hash or status info.
      // certRequestId is not cleared.
      m_certhash = null;
      pkiStatusInfo = null;
      try {
         SEQUENCE sequence = null;
         try {
            sequence = (SEQUENCE)obj;
         }
         catch (ClassCastException e) {
            throw new CodingException("must be a SEQUENCE");
         }
         int size = sequence.countComponents();
         // Accepts 2 to 3 components. With 2 there is no status info; with 3, the third is decoded
         // as PKIStatusInfo.
         if (size < 2) {
            throw new CodingException("not enough components");
         }
         if (size > 3) {
            throw new CodingException("too many components");
         }
         int n = 0;
         try {
            m_certhash = ((OCTET_STRING)sequence.getComponentAt(n++)).getWholeValue();
         }
         catch (ClassCastException e) {
            throw new CodingException("'certhash' must be an OCTET_STRING: " + e.getMessage());
         }
         try{
            certRequestId = (BigInteger)((INTEGER)sequence.getComponentAt(n++)).getValue();
         }
         catch (ClassCastException e) {
            throw new CodingException("'certRequestId' must be an INTEGER");
         }
         if(size == 3){
            try{
               // Any failure here, not only a CodingException, becomes a CodingException.
               pkiStatusInfo = new PKIStatusInfo(sequence.getComponentAt(n++));
            }
            catch (Exception e) {
               throw new CodingException("'PKIStatusInfo': "+
                                 e.getMessage());
            }
         }
      }
      catch (CodingException e) {
         // Every CodingException is re-wrapped with this prefix, keeping the inner message.
         throw new CodingException("CertStatus decode error - " + e.getMessage());
      }      
   }

}
