/*
 * Holds the fields of a time-stamp token's TSTInfo, filled either from the four required values
 * given to the constructor or by decoding an ASN.1 SEQUENCE. Required fields go through private
 * setters that reject null, while optional fields have public setters and stay null when absent.
 * decode reads the five required components in fixed order, then sorts the remaining ones by ASN.1
 * type or context tag and rejects duplicates. toASN1Object writes the fields back in schema order,
 * adding optional ones only when non-null, and toString prints that encoding.
 */
package com.solrator.toolkit.asn1.tsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.GeneralName;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.X509Extensions;

import java.math.BigInteger;
import java.util.Date;

/**
 * Implementation of TSTInfo ASN.1 structure:
 * TSTInfo ::= SEQUENCE {
 * version INTEGER { v1(1) },
 * policy TSAPolicyId,
 * messageImprint  MessageImprint,
 * -- MUST have the same value as the similar field in
 * -- TimeStampReq
 * serialNumber   INTEGER,
 * -- Time-Stamping users MUST be ready to accommodate integers
 * -- up to 160 bits.
 * genTime    GeneralizedTime,
 * accuracy  Accuracy OPTIONAL,
 * ordering BOOLEAN DEFAULT FALSE,
 * nonce  INTEGER OPTIONAL,
 * -- MUST be present if the similar field was present
 * -- in TimeStampReq.  In that case it MUST have the same value.
 * tsa  [0] GeneralName OPTIONAL,
 * extensions [1] IMPLICIT Extensions OPTIONAL }
 *
 */
public class TSTInfo implements ASN1Type {

/**
 * Tag numbers of the optional [0] tsa and [1] extensions components.
 */
private static final byte
  TSA_TAG = 0,
  EXTENSIONS_TAG = 1;

/**
 * isOrdering returns this value when ordering is null, so an absent component and an encoded FALSE
 * read the same to callers.
 */
private static final boolean DEFAULT_ORDERING = false;

/**
 * The only version setVersion accepts; the value constructor assigns it directly, so new instances
 * are always v1.
 */
private static final int SUPPORTED_VERSION = 1;
private int version;
private ObjectID policy;
private MessageImprint messageImprint;
private BigInteger serialNumber;
private Date genTime;

private Accuracy accuracy;
/**
 * A Boolean rather than a boolean, so null can mean absent; an explicit FALSE read by decode is
 * kept and written again by toASN1Object.
 */
private Boolean ordering;
private BigInteger nonce;

private GeneralName tsa;
private X509Extensions extensions;

  /**
   * Each setter throws IllegalArgumentException on null, so a half-built instance is never
   * returned; all optional fields start null.
   */
  public TSTInfo(ObjectID policy, 
                 MessageImprint messageImprint, 
                 BigInteger serialNumber, 
                 Date genTime)
  {
    version = SUPPORTED_VERSION;
    setPolicy(policy);
    setMessageImprint(messageImprint);
    setSerialNumber(serialNumber);
    setGenTime(genTime);
  }
  
  /**
   * All parsing and validation happens in decode, which reports every failure as a
   * CodingException.
   */
  public TSTInfo (ASN1Object asn1Object) throws CodingException
  {
    decode(asn1Object);
  }
  
  public int getVersion() 
  {
    return version;
  }
  
  public ObjectID getPolicy()
  {
    return policy;
  }
  
  public MessageImprint getMessageImprint()
  {
    return messageImprint;
  }
  
  public BigInteger getSerialNumber()
  {
    return serialNumber;
  }
  
  public Date getGenTime()
  {
    return genTime;
  }
  
  public Accuracy getAccuracy()
  {
    return accuracy;
  }
  
  public boolean isOrdering()
  {
    // Falls back to DEFAULT_ORDERING when no ordering value was set or decoded.
    return ((this.ordering != null) ? this.ordering.booleanValue() : DEFAULT_ORDERING);
  }
  
  /**
   * @return null if OPTIONAL component is not present
   */
  public BigInteger getNonce()
  {
    return nonce;
  }
  
  public GeneralName getTsa()
  {
    return tsa;
  }
  
  public X509Extensions getExtensions()
  {
    return extensions;
  }
  
  /**
   * Get the extension if such extension exists in this list.
   * @param type The object identifier of the extension to search for.
   * @return The extension or null if such extension does not exist.
   * @exception X509ExtensionInitException  If something is wrong with the extension.
   */
  public V3Extension getExtension (ObjectID type) throws X509ExtensionInitException {
    // With no extensions list there is nothing to search, so null means not found.
    if (extensions == null) {
      return null;
    }
    return extensions.getExtension(type);
  }
  
  private void setVersion(int version) 
  {    
    // When called from decode, this IllegalArgumentException is caught by decode's outer handler
    // and rethrown as a CodingException.
    if (version != this.SUPPORTED_VERSION) {
        throw new IllegalArgumentException("Invalid version; found "+version+", supported "+this.SUPPORTED_VERSION);
    }
    this.version = version;
  }
  
  
  private void setPolicy(ObjectID policy) throws IllegalArgumentException
  {
    if (policy == null) {
      throw new IllegalArgumentException("'policy' cannot be null");
    }
    this.policy = policy;
  }
  
  private void setMessageImprint(MessageImprint messageImprint) throws IllegalArgumentException
  {
    if (messageImprint == null) {
      throw new IllegalArgumentException("'messageImprint' cannot be null");
    }
    this.messageImprint = messageImprint;
  }
  
  private void setSerialNumber(BigInteger serialNumber) throws IllegalArgumentException
  {
    if (serialNumber == null) {
      throw new IllegalArgumentException("'serialNumber' cannot be null");
    }
    this.serialNumber = serialNumber;
  }
  
  private void setGenTime(Date genTime) throws IllegalArgumentException
  {
    if (genTime == null) {
      throw new IllegalArgumentException("'genTime' cannot be null");
    }
    this.genTime = genTime;
  }
  
  //
  // Optional components
  //
  public void setAccuracy(Accuracy accuracy)
  {
    this.accuracy = accuracy;
  }
  
  public void setOrdering(Boolean ordering)
  {
    this.ordering = ordering;
  }
  
  public void setNonce(BigInteger nonce)
  {
    this.nonce = nonce;
  }
  
  public void setTsa(GeneralName tsa)
  {
    this.tsa = tsa;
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
    // A null extension is silently ignored rather than rejected.
    if (ext == null) {
      return;
    }
    // The list is created only on first use, so an instance with no extensions keeps extensions
    // null and toASN1Object omits the [1] component.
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
   * into a ASN.1 type. This ASN.1 type must conform to the structure of
   * the ASN.1 type, this object represents.
   * @exception IllegalArgumentException  If the given object is null.
   * @exception CodingException If the given object contains an invalid ASN.1
   * structure.
   */
  public void decode (ASN1Object obj) 
    throws CodingException
  {
    if (obj == null) {
      throw new IllegalArgumentException("'obj' cannot be null");
    }
    // Clears the optional fields so a reused instance keeps no values from an earlier decode, and
    // so the duplicate checks in the loop below start from null.
    this.accuracy = null;
    this.ordering = null;
    this.nonce = null;
    this.tsa = null;
    this.extensions = null;
    ASN1Object component = null;
    
    try {
      
      SEQUENCE seq;
      try {
        // A non-SEQUENCE input fails this cast with a ClassCastException, which is reported as a
        // CodingException.
        seq = (SEQUENCE)obj;
      } 
      catch (Exception e) {
        throw new CodingException("must be a SEQUENCE");
      }
      
      int numComponents = seq.countComponents();
      // Five required components plus at most five optional ones gives the allowed range of 5 to
      // 10.
      if (numComponents < 5) {
        throw new CodingException("not enough components");
      }
      else if (numComponents > 10) {
        throw new CodingException("too many components");
      }
      
      int index = 0;
      
      int value;
      try {
        // The INTEGER value is narrowed to int, then setVersion accepts only 1; for example, an
        // encoded 2 yields "Invalid version; found 2, supported 1".
        value = ((BigInteger)((INTEGER)seq.getComponentAt(index++)).getValue()).intValue();
      }
      catch (Exception e) {
        throw new CodingException("'version' must be an INTEGER");
      }
      setVersion(value);
      
      ObjectID objId = null;
      try {
        objId = (ObjectID)seq.getComponentAt(index++);
      }
      catch (Exception e) {
        throw new CodingException("'policy' must be an ObjectID");
      }
      setPolicy(objId);
      
      try {
        // The MessageImprint constructor parses the component itself, and its error message is
        // kept in the CodingException.
        messageImprint = new MessageImprint(seq.getComponentAt(index++));
      }
      catch (Exception e) {
        throw new CodingException("'messageImprint': "+e.getMessage());
      }
      
      BigInteger serNo;
      try {
        serNo = (BigInteger)((INTEGER)seq.getComponentAt(index++)).getValue();
      }
      catch (Exception e) {
        throw new CodingException("'serialNumber' must be an INTEGER");
      }
      setSerialNumber(serNo);

      GeneralizedTime genTimeValue;
      try {
        genTimeValue = (GeneralizedTime)seq.getComponentAt(index++);
      }
      catch (ClassCastException e) {
        throw new CodingException("'genTime' must be a GeneralizedTime");
      }
      ChoiceOfTime choiceGenTime;
      try {
        // ChoiceOfTime turns the decoded GeneralizedTime into the Date that is stored.
        choiceGenTime = new ChoiceOfTime(genTimeValue);
      }
      catch (Exception e) {
        throw new CodingException("'genTime': "+e.getMessage());
      }
      setGenTime(choiceGenTime.getDate());
      
      
      // get Optional components if they exist
      for (int i=index; i<numComponents; i++) {
        component = seq.getComponentAt(i);
      
        // The messageImprint SEQUENCE was consumed at index 2, so any SEQUENCE from index 5 on is
        // taken as accuracy.
        if (component.isA(ASN.SEQUENCE)) {
          if (accuracy != null) {
            throw new CodingException("structure contains multiple 'accuracy' components");
          }
          try {
            accuracy = new Accuracy(component);
          } 
          catch (Exception e) {
            throw new CodingException("'accuracy': "+e.getMessage());
          }
        }
        else if (component.isA(ASN.BOOLEAN)) {
          if (ordering != null) {
            throw new CodingException("structure contains multiple 'ordering' components");
          }
          try {
            ordering = (Boolean) ((BOOLEAN)component).getValue();
          } 
          catch (Exception e) {
            throw new CodingException("'ordering' must be a BOOLEAN");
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
        else if (component.isA(ASN.CON_SPEC)) {
          CON_SPEC tagged = null;
          try {
            tagged = (CON_SPEC) component;
          } 
          catch (Exception e) {
            throw new CodingException("tagged optional components must be a CON_SPECs");
          }
          // The context-specific tag number tells the [0] tsa apart from the [1] extensions.
          int tag = tagged.getAsnType().getTag();
          if (tag == TSA_TAG) {
            if (tsa != null) {
              throw new CodingException("structure contains multiple 'tsa' components");
            }
            try {
              // tsa is encoded with explicit tagging, since toASN1Object builds its CON_SPEC
              // without the implicit flag, so the tagged value is the whole GeneralName.
              tsa = new GeneralName((ASN1Object)tagged.getValue());
            }
            catch (Exception e) {
              throw new CodingException("'tsa': "+e.getMessage());
            }
          }
          else if (tag == EXTENSIONS_TAG) {
            if (extensions != null) {
              throw new CodingException("structure contains multiple 'extensions' components");
            }
            try {
              // extensions is IMPLICIT, so the tagged content carries no SEQUENCE tag of its own;
              // forcing it to SEQUENCE lets the cast and the X509Extensions parse succeed.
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
      // Every failure, including setter IllegalArgumentExceptions, is rethrown with this prefix,
      // e.g. "TSTInfo decode error - 'policy' must be an ObjectID".
      throw new CodingException("TSTInfo decode error - "+e.getMessage()); 
    }
  }


  public ASN1Object toASN1Object() throws CodingException
  {
    // Components are added in schema order, because a decoder reads the five required fields by
    // position.
    SEQUENCE sequence = new SEQUENCE();
    
    sequence.addComponent(new INTEGER(this.version));
    sequence.addComponent(this.policy);
    sequence.addComponent(this.messageImprint.toASN1Object());
    sequence.addComponent(new INTEGER(this.serialNumber));
    ChoiceOfTime choiceTime = new ChoiceOfTime(this.genTime);
    // Forces GeneralizedTime encoding, which the schema requires for genTime, instead of whatever
    // encoding ChoiceOfTime would choose by default.
    choiceTime.setEncodingType(ASN.GeneralizedTime);
    sequence.addComponent(choiceTime.toASN1Object());
    
    /* Optional components */
    if (this.accuracy != null) {
      sequence.addComponent(this.accuracy.toASN1Object());
    }
    // A null ordering is omitted, while an explicitly set FALSE is still encoded.
    if (this.ordering != null) {
      sequence.addComponent(new BOOLEAN(this.ordering.booleanValue()));
    }
    if (this.nonce != null) {
      sequence.addComponent(new INTEGER(this.nonce));
    }
    if (this.tsa != null) {
      try {
        // Explicit [0] tag wrapping the GeneralName, matching how decode unwraps it with getValue.
        sequence.addComponent(new CON_SPEC(TSA_TAG, this.tsa.toASN1Object()));
      }
      catch (Exception e) {
        throw new CodingException("Problem encoding 'tsa': "+e.toString());
      }
    }
    if (this.extensions != null) {
      try {
        // The true argument makes the [1] tag implicit, matching the forceImplicitlyTagged step in
        // decode.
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
      // Renders the encoded structure as text; if encoding throws a CodingException, the message
      // is returned in place of the text.
      return (ASN1.print(toASN1Object()));
    }
    catch (CodingException e) {
      return ("Unable to create text representation"+e.getMessage());
    }
  }

}
