package com.solrator.toolkit.asn1.tsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.X509Extensions;

import java.math.BigInteger;

/**
 * Implementation of Time Stamp Request ASN.1 structure:
 * TimeStampReq ::= SEQUENCE  {
 * version                      INTEGER  { v1(1) },
 * messageImprint               MessageImprint,
 * reqPolicy             TSAPolicyId               OPTIONAL,
 * nonce                 INTEGER                   OPTIONAL,
 * certReq               BOOLEAN                   DEFAULT FALSE,
 * extensions            [0] IMPLICIT Extensions   OPTIONAL
 * }
 *
 */
public class TimeStampReq implements ASN1Type {

private static final byte
  EXTENSIONS_TAG = 0;

/**
 * When certReq is null the component is absent, and isCertReq reports this value, matching DEFAULT
 * FALSE in the structure.
 */
private static final boolean DEFAULT_CERT_REQ = false;

/**
 * Only version 1 is accepted; setVersion rejects every other value.
 */
private static final int SUPPORTED_VERSION = 1;
private int version;        
private MessageImprint messageImprint;

// optional components
private ObjectID reqPolicy;
/**
 * Optional fields: null means the component is absent, and it is left out of the encoding.
 */
private BigInteger nonce;
private Boolean certReq;
private X509Extensions extensions;
  
  /**
   * Builds a v1 request; messageImprint must not be null, and all optional fields start absent.
   */
  public TimeStampReq(MessageImprint messageImprint)
  {
    version = SUPPORTED_VERSION;
    setMessageImprint(messageImprint);
  }
  
  public TimeStampReq(ASN1Object asn1Object) throws CodingException
  {
    decode(asn1Object);
  }
  
  public int getVersion() 
  {
    return version;
  }
  
  public MessageImprint getMessageImprint()
  {
    return messageImprint;
  }
  
  /**
   * @return null if this component is not present
   */
  public ObjectID getReqPolicy()
  {
    return reqPolicy;
  }
  
  /**
   * @return null if this component is not present
   */
  public BigInteger getNonce()
  {
    return nonce;
  }
  
  public boolean isCertReq()
  {
    return ((this.certReq != null) ? this.certReq.booleanValue() : DEFAULT_CERT_REQ);
  }
  
  /**
   * @return null if this component is not present
   */
  public X509Extensions getExtensions()
  {
    return extensions;
  }
  
  /**
   * Get the extension if such extension exists in this list.
   *
   * @param type The object identifier of the extension to search for.
   * @return The extension or null if such extension does not exist.
   * @exception X509ExtensionInitException  If something is wrong with the extension.
   */
  public V3Extension getExtension (ObjectID type) throws X509ExtensionInitException {
    // With no extensions list nothing can match, so return null without a lookup.
    if (extensions == null) {
      return null;
    }
    return extensions.getExtension(type);
  }
  
  private void setVersion(int version) 
  {
    if (version != this.SUPPORTED_VERSION) {
        throw new IllegalArgumentException("Invalid version; found "+version+", supported "+this.SUPPORTED_VERSION);
    }
    this.version = version;
  }

  private void setMessageImprint(MessageImprint messageImprint) {
    if (messageImprint == null) {
      throw new IllegalArgumentException("'messageImprint' cannot be null");
    }
    this.messageImprint = messageImprint;
  }
  
  //
  // optional components
  //
  public void setReqPolicy(ObjectID reqPolicy)
  {
    this.reqPolicy = reqPolicy;
  }
  
  public void setNonce(BigInteger nonce)
  {
    this.nonce = nonce;
  }
  
  public void setCertReq(Boolean certReq)
  {
    this.certReq = certReq;
  }

  public void setExtensions(X509Extensions extensions)
  {
    this.extensions = extensions;
  }

  /**
   * Adds an extension to the end of the list of extensions.
   *
   * @param ext The extension to add.
   * @exception X509ExtensionException If the extension cannot be added.
   */
  public void addExtension (V3Extension ext) throws X509ExtensionException {
    // A null extension is ignored; the list is created on first use.
    if (ext == null) {
      return;
    }
    if (this.extensions == null) {
      //initialise an empty extensions list
      this.extensions = new X509Extensions();
    }
    this.extensions.addExtension(ext);
  }
  
  /**
   * Decode the ASN.1 structure from the given object.
   * 
   * @param obj  The object to be decoded. This object must be decodeable
   * into a TimeStampReq. This ASN.1 type must conform to the structure of
   * the TimeStampReq, this object represents.
   * @exception IllegalArgumentException  If the given object is null.
   * @exception CodingException If the given object contains an invalid ASN.1
   * structure.
   */
  public void decode (ASN1Object obj) 
    throws CodingException
  {
    // This check sits outside the try, so a null object yields IllegalArgumentException, not
    // CodingException.
    if (obj == null) {
      throw new IllegalArgumentException("'obj' cannot be null");
    }
    // Optional fields are cleared so a reused instance keeps nothing from an earlier decode; the
    // duplicate checks below rely on them starting as null.
    reqPolicy = null;
    nonce = null;
    certReq = null;
    extensions = null;

    ASN1Object component = null;

    try {
      
      SEQUENCE seq;
      try {
        seq = (SEQUENCE)obj;
      } 
      catch (Exception e) {
        throw new CodingException("must be a SEQUENCE");
      }
      
      // Two mandatory components plus at most four optional ones give the allowed range of 2 to 6.
      int numComponents = seq.countComponents();
      if (numComponents < 2) {
        throw new CodingException("not enough components");
      }
      else if (numComponents > 6) {
        throw new CodingException("too many components");
      }
      
      int index = 0;
    
      int value;
      try {
        value = ((BigInteger)((INTEGER)seq.getComponentAt(index++)).getValue()).intValue();
      }
      catch (Exception e) {
        throw new CodingException("'version' must be an INTEGER");
      }
      // An IllegalArgumentException from a setter is caught by the outer handler and rethrown as
      // CodingException.
      setVersion(value);

      MessageImprint messageImprint;
      try {
        messageImprint = new MessageImprint(seq.getComponentAt(index++));
      }
      catch (Exception e) {
        throw new CodingException("'messageImprint': "+e.getMessage());
      }
      setMessageImprint(messageImprint);
      //get the optional components
      for (int i=index; i<numComponents; i++) {
        component = seq.getComponentAt(i);

        if (component.isA(ASN.ObjectID)) {
          if (reqPolicy != null) {
            throw new CodingException("structure contains multiple 'reqPolicy' components");
          }
          try {
            reqPolicy = (ObjectID)component;
          }
          catch (Exception e) {
            throw new CodingException("'reqPolicy' must be an ObjectID");
          }
        }
        else if (component.isA(ASN.INTEGER)) {
          if (nonce != null) {
            throw new CodingException("structure contains multiple 'nonce' components");
          }
          try {
            nonce = (BigInteger) ((INTEGER)component).getValue();
          }
          catch (Exception e) {
            throw new CodingException("'nonce' must be an INTEGER");
          }
        }
        else if (component.isA(ASN.BOOLEAN)) {
          if (certReq != null) {
            throw new CodingException("structure contains multiple 'certReq' components");
          }
          try {
            certReq = (Boolean) ((BOOLEAN)component).getValue();
          }
          catch (Exception e) {
            throw new CodingException("'nonce' must be a BOOLEAN");
          }
        }

        else if (component.isA(ASN.CON_SPEC)) {
          CON_SPEC tagged = null;
          try {
            tagged = (CON_SPEC) component;
          }
          catch (Exception e) {
            throw new CodingException("tagged optional components must be a CON_SPECs"); 
          }
          int tag = tagged.getAsnType().getTag();
          // Only context-specific tag 0 (extensions) is valid here.
          if (tag == EXTENSIONS_TAG) {
            if (extensions != null) {
              throw new CodingException("structure contains multiple 'extensions' components");
            }
            try {
              // extensions is IMPLICIT, so [0] replaced the SEQUENCE tag; forcing the implicit
              // type restores it before the value is cast to SEQUENCE.
              tagged.forceImplicitlyTagged(ASN.SEQUENCE);
              extensions = new X509Extensions((SEQUENCE) tagged.getValue());
            }
            catch (Exception e) {
              throw new CodingException("'extensions': "+e.getMessage());
            }
          }
          else {
            throw new CodingException("invalid optional component tag '"+tag+"'");
          }
        }
        else {
          throw new CodingException("invalid optional component type '"+component.getAsnType().getName()+"'");
        }
      }
    }
    catch (Exception e) {
      throw new CodingException("TimeStampReq decode error - "+e.getMessage());
    }
  }
  

  public ASN1Object toASN1Object() throws CodingException 
  {
    SEQUENCE sequence = new SEQUENCE();
    sequence.addComponent(new INTEGER(this.version));
    sequence.addComponent(this.messageImprint.toASN1Object());

    // Optional components are written only when present, in schema order.
    if (this.reqPolicy != null) {
      sequence.addComponent(this.reqPolicy);
    }

    if (this.nonce != null) {
      sequence.addComponent(new INTEGER(this.nonce));
    }

    // A certReq explicitly set to FALSE is still written, so its presence survives a round trip.
    if (this.certReq != null) {
      sequence.addComponent(new BOOLEAN(this.certReq.booleanValue()));
    }

    if (this.extensions != null) {
      try {
        // true makes the [0] tag implicit, matching forceImplicitlyTagged in decode.
        sequence.addComponent(new CON_SPEC(EXTENSIONS_TAG, this.extensions.toASN1Object(), true));
      }
      catch (Exception e) {
        throw new CodingException("Problem encoding extensions: "+e.toString());
      }
    }

    return sequence;
  }
  
  public String toString() {
    try {
      return (ASN1.print(toASN1Object()));
    }
    catch (CodingException e) {
      return ("Unable to create text representation"+e.getMessage());
    }
  }
  
}
