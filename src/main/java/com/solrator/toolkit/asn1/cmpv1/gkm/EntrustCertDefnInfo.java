package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;

/**
 * The Entrust Certificate Definition Info structure as defined in the CMPv1 protocol.
 * The content of these structures is extension specific.
 *
 * <p><b>ASN1 Definition:</b>
 * <pre>
 *  EntrustCertDefnInfo ::= SEQUENCE {
 *     certdefn                   EntrustCertInfoId,
 *     policycertdn               Name OPTIONAL,
 *     policycert            [1]  EXPLICIT ANY DEFINED BY type OPTIONAL
 *     replacement           [2]  IMPLICIT EntrustCertInfoId OPTIONAL }
 * </pre>
 *
 */
public class EntrustCertDefnInfo implements ASN1Type 
{
  /**
   * Context tag numbers: [1] for policycert (explicit) and [2] for replacement (implicit).
   */
  private static final byte policycertTag = (byte)1;
  private static final byte replacementTag = (byte)2;
  
  
  /**
   * Required. Both the constructor and decode set it through setCertdefn, which rejects null.
   */
  private EntrustCertInfoId certdefn;  
  private Name policycertdn;
  private ASN1Object policycert;
  private EntrustCertInfoId replacement;

  
  /**
   * Constructor.
   *
   * @param certdefn the certificate definition id
   * @see #setCertdefn
   */
  public EntrustCertDefnInfo(EntrustCertInfoId certdefn) 
  {
    this.setCertdefn(certdefn);
  }

  /** 
   * Constructor.
   *
   * @param obj the ASN1Object to decode
   * @exception CodingException thrown if there is a decoding error
   */
  public EntrustCertDefnInfo(ASN1Object obj) throws CodingException 
  {
    this.decode(obj);
  }
  
  
  /* Public Methods */
  
  /**
   * Returns the identifier of the certificate definition to use in the cert issue.
   *
   * @return The certificate definition id
   */
  public EntrustCertInfoId getCertdefn() 
  {
    return this.certdefn;
  }

  /**
   * Returns the distinguished name for the policy certificate.
   *
   * @return The distinguished name for the policy certificate or null if unset
   */
  public Name getPolicycertdn() 
  {
    return this.policycertdn;
  }

  /**
   * Returns the optional policy certificate from the cert defn info.
   *
   * @return The policy certificate or null if it is unset
   */
  public ASN1Object getPolicycert() 
  {
    return this.policycert;
  }

  /**
   * Returns the optional replacement certificate from the cert defn info.
   *
   * @return The recplacement certificate or null if it is unset
   */
  public EntrustCertInfoId getReplacement() 
  {
    return this.replacement;
  }

  /**
   * Sets the certificate definition id to use on the issue certs operation.
   *
   * @param certdefnid The certificate definition id (cannot be null)
   * @exception IllegalArgumentException thrown if 'certdefnid' is null
   */
  private void setCertdefn(EntrustCertInfoId certdefnid) 
  {
    if (certdefnid == null) 
    {
      throw new IllegalArgumentException("'certdefn' cannot be null");
    }
    this.certdefn = certdefnid;
  }

  /**
   * Sets the distinguished name for the policy certificate.
   *
   * @param policycertdn The distinguished name for the policy certificate
   */
  public void setPolicycertdn(Name policycertdn) 
  {
    this.policycertdn = policycertdn;
  }

  /**
   * Sets the optional policy certificate for the Entrust certificate defn info
   *
   * @param policycert A binary DER encoded X509Certificate or PKCS7
   */
  public void setPolicycert(ASN1Object policycert) 
  {
    this.policycert = policycert;
  }

  /**
   * Sets the optional replacement certificate for the Entrust certificate defn info.
   *
   * @param repcert the replacement certificate id
   */
  public void setReplacement(EntrustCertInfoId repcert) 
  {
    this.replacement = repcert;
  }
   
    
  /**
   * Decodes the object.
   *
   * @param obj the object to be decoded
   * @exception CodingException thrown if there is a decoding error
   */
  public void decode(ASN1Object obj) throws CodingException 
  {
    if (obj == null) 
    {
      throw new IllegalArgumentException("'obj' cannot be null");
    }
    // Optional fields are cleared first so a reused instance keeps no earlier policycertdn,
    // policycert or replacement.
    this.policycertdn = null;
    this.policycert = null;
    this.replacement = null;
    try 
    {
      SEQUENCE seq = null;
      try 
      {
        seq = (SEQUENCE)obj;
      } 
      catch (Exception e) 
      {
        throw new CodingException("EntrustCertDefnInfo must be a SEQUENCE");
      }
      // Accepts 1 to 4 components: certdefn plus up to three optional ones.
      int count = seq.countComponents();
      if (count < 1) 
      {
        throw new CodingException("not enough components");
      } 
      else if (count > 4) 
      {
        throw new CodingException("too many components");
      }
      int offset = 0;
      try 
      {
        this.setCertdefn(new EntrustCertInfoId(seq.getComponentAt(offset++)));
      } 
      catch (Exception e) {
        throw new CodingException("'certdefn': " + e.getMessage());
      }
      // policycertdn is untagged, so the second component is recognised only by parsing it as a
      // Name.
      if (count > 1) 
      {
        try 
        {
          this.setPolicycertdn(new Name(seq.getComponentAt(offset++)));
        } 
        catch (Exception e) 
        {
          // With exactly three components, a second component that is neither a Name nor a CON_SPEC
          // is an error. Otherwise offset steps back so the component is read as a tagged one below.
          if (count == 3 && !(seq.getComponentAt(offset - 1) instanceof CON_SPEC)) 
          {
            throw new CodingException("'policycertdn': " + e.getMessage());
          }
          --offset;
        }
        for (int i=offset; i<count; ++i) 
        {
          CON_SPEC cspec = null;
          try 
          {
            cspec = (CON_SPEC)seq.getComponentAt(i);
          } 
          catch (Exception e) 
          {
            throw new CodingException("optional components must be CON_SPECs");
          }
          // Dispatches on the context tag number. Any tag other than 1 or 2 is rejected.
          int tag = cspec.getAsnType().getTag();
          switch (tag) 
          {
            case policycertTag:
              // [1] is EXPLICIT, so the CON_SPEC value is the inner object itself. It is stored
              // without further decoding.
              this.setPolicycert((ASN1Object)cspec.getValue());
              break;
            case replacementTag:
              try 
              {
                // [2] is IMPLICIT: its tag replaced the SEQUENCE tag. The content must be
                // reinterpreted as a SEQUENCE before EntrustCertInfoId can decode it.
                cspec.forceImplicitlyTagged(ASN.SEQUENCE);
                this.setReplacement(new EntrustCertInfoId((ASN1Object)cspec.getValue()));
              } 
              catch (Exception e) 
              {
                throw new CodingException("'replacement': " + e.getMessage());
              }
              break;
            default:
              throw new CodingException("invalid component tag '" + tag + "'");
          }
        }
      }
    } 
    catch (Exception e) 
    {
      // Catches every exception, including the CodingExceptions thrown above, so all messages
      // carry this prefix.
      throw new CodingException("EntrustCertDefnInfo decode error - " + e.getMessage());
    }
  }
   
   /**
    * Returns an ASN1Object which holds the data for this object.
    *
    * @return An ASN1Object ready for DER-encoding
    */
   public ASN1Object toASN1Object() 
   {
     // Order follows the schema. decode relies on the untagged Name coming directly after
     // certdefn.
     SEQUENCE seq = new SEQUENCE();
     seq.addComponent(this.certdefn.toASN1Object());
     if (this.policycertdn != null) 
     {
       seq.addComponent(this.policycertdn.toASN1Object());
     }
     if (this.policycert != null) 
     {
       seq.addComponent(new CON_SPEC(policycertTag, this.policycert));
     }
     if (this.replacement != null) 
     {
       // The final true requests implicit tagging, which matches forceImplicitlyTagged in decode.
       seq.addComponent(new CON_SPEC(replacementTag, this.replacement.toASN1Object(), true));
     }
     return seq;
   }

   /**
    * Creates a legible textual representation of this object.
    *
    * @return the textual representation
    */
   public String toString() 
   {
     return ASN1.print(this.toASN1Object());
   }

}
