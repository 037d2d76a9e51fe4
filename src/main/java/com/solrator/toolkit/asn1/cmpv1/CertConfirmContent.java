package com.solrator.toolkit.asn1.cmpv1;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**

The class to work with the toolkit.
An object of this type can be created either from an ASN1 Object
representing a CertConfirmContent extracted from a ASN1 DER encoded pkiconf
message, or by giving arguments sufficient to create one.
The ASN1 Object representing a CertConfirmContent can be extracted
from an object of this type.
*/

public class CertConfirmContent implements ASN1Type
{
   /**
    * Never null once constructed. An empty array encodes as an empty SEQUENCE.
    */
   private CertStatus[] certStatuses;
   
   /**
      Creates a CertConfirmContent object for a successful issuance of a certificate
      given the id of the requested certificate
      and the (non-null) hash of the certificate.
      @param certHash a non-null hash of the certificate
      @param certRequestId the non-null id of the certificate request.
      @param pkiStatusInfo description of success or failure in creating the
             certificate
   **/

   CertConfirmContent(byte[] certHash, BigInteger certRequestId, PKIStatusInfo pkiStatusInfo)
   {
      // Only a strictly positive request id gives a status; zero or negative gives empty content.
      // A null certRequestId throws NullPointerException at compareTo.
      if(certHash != null && certRequestId.compareTo(BigInteger.valueOf(0)) == 1) {
         certStatuses = new CertStatus[] { new CertStatus(certHash, certRequestId, pkiStatusInfo) };
      }
      else{
         certStatuses = new CertStatus[] {};
      }
   }

   /**
      Creates a CertConfirmContent object for a successful issuance of a certificate
      given the id of the requested certificate,
      and a signature-valid certificate for which to get the hash needed for the CertStatus.
      @param cert a non-null certificate for which the hash is computed
      @param certRequestId the non-null id of the certificate request
      @param pkiStatusInfo description of success or failure in creating the
             certificate
      @exception NoSuchAlgorithmException if the digest algorithm needed for the
             certHash is not installed.
   **/

   public CertConfirmContent(X509Certificate cert, BigInteger certRequestId, PKIStatusInfo pkiStatusInfo)
                throws NoSuchAlgorithmException
   {
      if(cert != null && certRequestId.compareTo(BigInteger.valueOf(0)) == 1) {
         certStatuses = new CertStatus[] { new CertStatus(cert, certRequestId, pkiStatusInfo) };
      }
      else{
         certStatuses = new CertStatus[] {};
      }
   }

   /**
      Creates a CertConfirmContent object from an array of CertStatus objects.
      @param certStatuses array of CertStatus objects; must not be null
      @exception IllegalArgumentException if the array of initialization CertStatus objects is null
    **/
   public CertConfirmContent(CertStatus[] certStatuses)
   {
      if (certStatuses != null) {
         // The array is kept, not copied, so later changes to it change what gets encoded.
         this.certStatuses = certStatuses;
      }
      else{
         throw new IllegalArgumentException("The array of CertStatus objects must not be null");
      }
   }


   /**
      Creates a CertConfirmContent object from an ASN1 Object.
      This constructor is used only when decoding an ASN1
      object.
      @param obj the ASN1 object which should be DER encoding of a CertConfirmContent
    **/
   public CertConfirmContent(ASN1Object obj) throws CodingException
   {
      decode(obj);
   }

   /**
      Gets the certificate status.
      @return an array of CertStatuses
    **/
   public CertStatus[] getCertConfirmContent()
   {
      return certStatuses;
   }

   /**
      Creates an ASN1 object for certConfirmContent.
    **/
   public ASN1Object toASN1Object()
   {
      SEQUENCE sequence = new SEQUENCE();
      for(int i = 0; i < certStatuses.length; i++){
         sequence.addComponent(certStatuses[i].toASN1Object());
      }
      return sequence;
   }

   /**
            this method is not meant to be called.
            used only internally when first creating
            an object such as during decoding.
   **/


   public void decode(ASN1Object obj) throws CodingException
   {
      SEQUENCE sequence = null;
      try {
         sequence = (SEQUENCE)obj;
      }
      catch (Exception e) {
         throw new CodingException("certConfirmContent must ba a SEQUENCE");
      }
      int MaxSize;
      // The limit is read from a system property on every decode, with a default of 10. A value
      // that doesn't parse as an int also gives 10.
      String sizeLimit = System.getProperty("com.solrator.toolkit.asn1.cmpv1.MaxCertConfirmContentAllowed","10");
      try{
         MaxSize = Integer.parseInt(sizeLimit);
      }
      catch(NumberFormatException e){
         MaxSize = 10;
      }       
      int size = sequence.countComponents();
      if (size < 0) {
         throw new CodingException("size cannot be negative");
      }
      // For example, with the property set to "3", a sequence of 4 statuses is rejected.
      if(size > MaxSize)//MaxCertConfirmContentAllowed
         throw new CodingException("too many components:  Maximum of 10 allowed");
      ArrayList list = new ArrayList();
      for (int i = 0; i < size; i++) {
         try {
            list.add(new CertStatus(sequence.getComponentAt(i)));
         }
         catch (Exception e) {
            // A status that fails to decode is printed and makes the whole decode fail
            // with a CodingException.
            e.printStackTrace();
            throw new CodingException("CertStatus at index " + i + " could not be decoded: " + e.getMessage());
         }
      }
      certStatuses = (CertStatus[])list.toArray(new CertStatus[0]);
      
   }
}
