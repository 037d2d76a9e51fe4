/*
 * Abstract base that pairs a required certificate-definition identifier with a public key and a
 * proof-of-possession signing key, both supplied by subclasses.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.crmf.POPOSigningKey;

import java.security.PublicKey;

abstract class CertificateDefinition
{
   private EntrustCertInfoId certInfoId;

   abstract PublicKey getPublicKey();

   abstract POPOSigningKey getPOPOSigningKey();

   EntrustCertInfoId getCertDefnId()
   {return this.certInfoId;}

   /**
    * Rejects a null identifier, so getCertDefnId never returns null.
    */
   CertificateDefinition(EntrustCertInfoId certInfoId)
   {
      if (null == certInfoId) throw new IllegalArgumentException("The certificate definition identifier is required");
      this.certInfoId = certInfoId;
   }
}
