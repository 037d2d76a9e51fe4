package com.solrator.toolkit.x509.policies;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;


/**
 * 
 * <a name="__doc-AttributeCertificate"></a><fo:inline> <p>
 * The <code>AttributeCertificate</code> class represents certificates defined
 * according to RFC 3281.
 * </p>
 * </fo:inline>
 * 
 */
public final class AttributeCertificate extends PolicyCertificate {

  /**
   * The asn1 structure representing the Atributte Certificate.
   */
  private transient ASN1 asn1Structure;

  /* Data elements */
  private ASN1 tbsCertificate = null;
  private AlgorithmID signatureAlgorithm = null;
  private byte[] signatureValue = null;

  /**
   * parseFields never reads the version, so getVersion returns this value.
   */
  private int version = 1; // 0x1 for RFC 3281
  private Name ownerDN = null;
  private Name issuerDN = null;
  private BigInteger serialNumber = null;
  private ChoiceOfTime notBefore = null;
  private ChoiceOfTime notAfter = null;
  private BIT_STRING issuerUniqueId = null;
  private X509Extensions extensions = null;

  /**
   * Cleared only at the end of a parseFields run that did not throw.
   */
  private boolean decodePending = true;


  /**
   * Creates an attribute certificate from its DER encoding.
   */
  public AttributeCertificate(byte[] buffer) throws CertificateException {
    // A null buffer is reported as CertificateException, the same type used for malformed content.
    if (buffer == null) {
      throw new CertificateException("No AttributeCertificate provided");
    }

    try {
      asn1Structure = new ASN1(buffer);
      if (asn1Structure != null) {
        parseFields();
      }
    } catch (CodingException ce) {
      // Only the message of the CodingException is kept; the cause is not chained.
      throw new CertificateException(ce.getMessage());
    }
  }


  /**
   * Creates an attribute certificate from its ASN.1 representation.
   */
  public AttributeCertificate(ASN1Object obj) throws CodingException {
    // This constructor reports null as IllegalArgumentException, while decode reports it as
    // CodingException.
    if (obj == null) {
      throw new IllegalArgumentException("'obj' cannot be null");
    }

    decode(obj);
  }


  /**
   * <a name="__doc-getEncoded"></a>
   * <fo:inline>See Also:{@link java.security.cert.Certificate#getEncoded
   * java.security.cert.Certificate#getEncoded()} <p>
   * Returns the encoded form of this certificate.
   * </p></fo:inline> <br/> Returns:A byte array representing the encoded form
   * of the certificate.
   * 
   */
  @Override
  public byte[] getEncoded() {

    // Re-encodes the stored structure, so the bytes may differ from the input when the input used
    // indefinite lengths.
    return encodeToBytes();
  }


  /**
   * <a name="__doc-getTypeName"></a>
   * <fo:inline><p>
   * Returns the name of the certificate type.
   * </p></fo:inline> <br/> Returns:A <code>String</code> with the name of the
   * certificate type.
   * 
   */
  @Override
  String getTypeName() {

    return "attributeCertificate";
  }


  /**
   * <a name="__doc-decode"></a>
   * <fo:inline><p>
   * Decodes a DER encoded attribute certificate. If during a call of this
   * method the certificate holds any data its content is reset and replaced by
   * the decoded one. For more details concerning the structure of the
   * attribute certificate, refer to RFC 3281.
   * </p>
   * 
   * <pre>
   * AttributeCertificate ::= x509.SEQUENCE {
   *      attributeCertificateInfo          x509.SEQUENCE {
   *              version                 x509.INTEGER { v1(0x1)},
   *              owner                   x509.SEQUENCE {
   *                      baseCertificateID       x509.SEQUENCE {
   *                              issuer  [0] GeneralNames,
   *                              serial  x509.INTEGER, 
   *                              issuerUID       BIT STRING OPTIONAL
   *                              },
   *                      entityName      [1] GeneralNames OPTIONAL,
   *                      objectDigestInfo  [2] SEQUENCE {
   *                              digestedObjectType  ENUMERATED {
   *                                              publicKey            (0),
   *                                              publicKeyCert        (1),
   *                                              otherObjectTypes     (2) },
   *                              otherObjectTypeID   OBJECT IDENTIFIER OPTIONAL,
   *                              digestAlgorithm     AlgorithmIdentifier,
   *                              objectDigest        BIT STRING }
   *                      OPTIONAL
   *                      },
   *              issuer                  x509.SEQUENCE {
   *                      v1Form          GeneralNames,
   *                      v2Form          [0] V2Form
   *                      },
   *              signature               AlgorithmIdentifier,
   *              serialNumber            x509.INTEGER,
   *              attrCertValidityPeriod  x509.SEQUENCE {
   *                      notBeforeTime   GeneralizedTime,
   *                      notAfterTime    GeneralizedTime
   *                      },
   *              attributes              x509.SEQUENCE OF Attribute,
   *              issuerUniqueID          UniqueIdentifier OPTIONAL,
   *              extensions              Extensions OPTIONAL }
   *      signatureAlgorithm              AlgorithmIdentifier,
   *      signatureValue                  BIT STRING }
   * 
   * 
   * AttCertValidityPeriod ::= x509.SEQUENCE {
   *      notBeforeTime   GeneralizedTime,
   *      notAfterTime    GeneralizedTime}
   * </pre>
   * 
   * </fo:inline> <br/> Parameters:obj - the ASN.1 structure representing a
   * DER-decoded attribute certificate <br/> Throws:CodingException - thrown if
   * the given <code>ASN1Object</code> does not contain the DER encoding of a
   * supported attribute certificate structure or the ASN.1 object is of
   * another type
   * 
   */
  @Override
  public void decode(ASN1Object obj) throws CodingException {
    if (obj == null) {
      throw new CodingException("AttributeCertificate is null.");
    }

    asn1Structure = new ASN1(obj);
    ownerDN = null;
    issuerUniqueId = null;
    extensions = null;

    try {
      /*
       * Initialize the contained certificate instance of X509Certificate,
       * which are the fields of the asn.1 structure
       */
      if (asn1Structure != null) {
        parseFields();
      }
    } catch (Exception ce) {
      // Every failure, runtime exceptions included, becomes a CodingException carrying only the
      // text of the original; the cause is not chained.
      throw new CodingException(ce.toString());

    }
  }


  /**
   * <a name="__doc-parseFields"></a>
   * <fo:inline><p>
   * Helper: Method to parse the ASN.1 structure for decoding the Attribute
   * Certificate.
   * </p></fo:inline> <br/> Throws:CertificateException - thrown if
   * ASN.1 object is not a AttributeCertificate
   * 
   */
  private void parseFields() throws CertificateException {
    try {
      // Indefinite lengths are turned off throughout and the structure rebuilt from the result, so
      // getEncoded and getSigned produce definite-length encodings even when the input used
      // indefinite ones.
      ASN1Object obj = asn1Structure.toASN1Object();
      /* disable indefinite length encoding recursively */
      obj.setIndefiniteRecursive(false);
      asn1Structure = new ASN1(obj);

      // Fixed positions: 0 is the signed part, 1 the signature algorithm, 2 the signature bits. A
      // component of another type raises ClassCastException, which parseFields reports as
      // CertificateException.
      tbsCertificate = new ASN1(asn1Structure.getComponentAt(0));
      signatureAlgorithm = new AlgorithmID(asn1Structure.getComponentAt(1));
      signatureValue =
          (byte[]) ((BIT_STRING) (asn1Structure.getComponentAt(2)))
              .getValue();

      /* extract the owner */
      ASN1Object owner = tbsCertificate.getComponentAt(0);
      // Only a context-specific owner with tag 1 sets ownerDN, from the first directory name among
      // its general names. Tag 0, a non-tagged owner or one without a directory name leaves ownerDN
      // null.
      if (owner.isA(ASN.CON_SPEC)) {
        if (owner.getAsnType().getTag() == 0) {
          SEQUENCE baseCertificateID = (SEQUENCE) owner.getValue();
          ASN1Object issuer = baseCertificateID.getComponentAt(0);
          GeneralNames issuerName = new GeneralNames(issuer);
          INTEGER serialNr = (INTEGER) baseCertificateID.getComponentAt(1);

        } else if (owner.getAsnType().getTag() == 1) {
          GeneralName ownerName =
              new GeneralNames((SEQUENCE) owner.getValue()).getName(GeneralName.directoryName);
          if (ownerName != null) {
            ownerDN = (Name) ownerName.getName();
          }
        }
      }

      // The signed part is read by position: 1 issuer, 2 serial number, 3 validity period, 4
      // attributes, then optional trailing fields. An encoding with other positions fails with a
      // cast or coding error.
      ASN1Object issuer = tbsCertificate.getComponentAt(1);
      issuerDN = new Name(issuer);
      serialNumber = (BigInteger) tbsCertificate.getComponentAt(2).getValue();
      ASN1 certValidityPeriod =
          new ASN1(tbsCertificate.getComponentAt(3));
      notBefore = new ChoiceOfTime(certValidityPeriod.getComponentAt(0));
      notAfter = new ChoiceOfTime(certValidityPeriod.getComponentAt(1));
      ASN1 attributes = new ASN1(tbsCertificate.getComponentAt(4));
      int numberOfAttributes = attributes.countComponents();
      // Sized so the map is not resized while filling. For 4 attributes the capacity asked for is
      // 6, which HashMap rounds to 8, giving a resize threshold of 6 at load factor 0.75.
      this.attributes =
          new HashMap<ObjectID, Attribute>(numberOfAttributes + numberOfAttributes / 2);

      for (int i = 0; i < numberOfAttributes; i++) {
        ASN1Object attr = attributes.getComponentAt(i);
        /* Create iaik Attribute */
        ObjectID type = (ObjectID) attr.getComponentAt(0);
        SET attrValue = (SET) attr.getComponentAt(1);
        ASN1Object[] value = new ASN1Object[attrValue.countComponents()];
        for (int j = 0; j < attrValue.countComponents(); j++) {
          value[j] = attrValue.getComponentAt(j);
        }
        Attribute attrib = new Attribute(type, value);
        // Keyed by attribute type, so a repeated type replaces the earlier entry and only the last
        // one is kept.
        this.attributes.put(type, attrib);
      }

      // With six components, index 5 is the issuer unique ID if it is a BIT STRING, or the
      // extensions if it is a SEQUENCE.
      if (tbsCertificate.countComponents() == 6) {
        ASN1Object issuerUIDorExts = tbsCertificate.getComponentAt(5);
        if (issuerUIDorExts.getAsnType() == ASN.BIT_STRING) {
          this.issuerUniqueId = (BIT_STRING) issuerUIDorExts;
        }
        if (issuerUIDorExts.getAsnType() == ASN.SEQUENCE) { /* PKIX extensions */
          this.extensions = new X509Extensions(issuerUIDorExts);
        }
      }

      // With seven components, index 5 is the issuer unique ID if it is a BIT STRING, and index 6
      // the extensions if it is a SEQUENCE.
      if (tbsCertificate.countComponents() == 7) {
        ASN1Object issuerUID = tbsCertificate.getComponentAt(5);
        if (issuerUID.getAsnType() == ASN.BIT_STRING) {
          this.issuerUniqueId = (BIT_STRING) issuerUID;
        }
        ASN1Object issuerUIDorExts = tbsCertificate.getComponentAt(6);
        if (issuerUIDorExts.getAsnType() == ASN.SEQUENCE) { /* PKIX extensions */
          this.extensions = new X509Extensions(issuerUIDorExts);;
        }
      }
    }

    catch (CodingException ce) {
      throw new CertificateException(ce.getMessage());
    } catch (ClassCastException cce) {
      throw new CertificateException(cce.toString());
    } catch (X509ExtensionException xee) {
      // invalid extensions reject the certificate
      throw new CertificateException(xee.getMessage());
    }
    // Reached only when parsing did not throw a CodingException.
    decodePending = false;

  }


  /**
   * <a name="__doc-getVersion"></a>
   * <fo:inline><p>
   * Returns the version of this <code>AttributeCertificate</code>.
   * </p></fo:inline> <br/> Returns:The version number.
   * 
   */
  public int getVersion() {

    return this.version;
  }


  /**
   * <a name="__doc-getSerialNumber"></a>
   * <fo:inline><p>
   * Returns the serial number of this <code>AttributeCertificate</code>.
   * </p></fo:inline> <br/> Returns:The serial number.
   * 
   */
  public BigInteger getSerialNumber() {

    return this.serialNumber;
  }


  /**
   * <a name="__doc-getIssuerDN"></a>
   * <fo:inline><p>
   * Returns the issuer of this <code>AttributeCertificate</code>.
   * </p></fo:inline> <br/> Returns:The issuer name.
   * 
   */
  @Override
  public Name getIssuerDN() {

    return this.issuerDN;
  }


  /**
   * <a name="__doc-getOwnerDN"></a>
   * <fo:inline><p>
   * Returns the owner-name of this <code>AttributeCertificate</code>.
   * </p></fo:inline> <br/> Returns:The owner name.
   * 
   */
  @Override
  public Name getOwnerDN() {

    return this.ownerDN;
  }


  /**
   * <a name="__doc-getNotBefore"></a>
   * <fo:inline><p>
   * Returns the activation date of this <code>AttributeCertificate</code>.
   * </p></fo:inline> <br/> Returns:The date this <code>AttributeCertificate</code>
   * becomes active. If the date is not present, this method returns
   * <code>null</code>. <br/> See Also:
   *      {@link java.security.cert.X509Certificate#getNotBefore()
   *      java.security.cert.X509Certificate#getNotBefore()}
   * 
   */
  @Override
  public Date getNotBefore() {
    if (this.notBefore == null) {

      return null;
    } else {

      return this.notBefore.getDate();
    }
  }


  /**
   * <a name="__doc-getNotAfter"></a>
   * <fo:inline><p>
   * Returns the expiry date of this <code>AttributeCertificate</code>.
   * </p></fo:inline> <br/> Returns:The date this <code>AttributeCertificate</code>
   * expires. If the date is not present, this method returns
   * <code>null</code>. <br/> See Also:
   *      {@link java.security.cert.X509Certificate#getNotAfter()
   *      java.security.cert.X509Certificate#getNotAfter()}
   * 
   */
  @Override
  public Date getNotAfter() {
    if (this.notAfter == null) {
      return null;
    } else {
      return this.notAfter.getDate();
    }
  }


  /**
   * <a name="__doc-getExtensions"></a>
   * <fo:inline><p>
   * Returns the extensions of this <code>AttributeCertificate</code>.
   * </p></fo:inline> <br/> Returns:The extensions of this
   * <code>AttributeCertificate</code>. If no extensions are present,
   * this method returns <code>null</code>.
   * 
   */
  @Override
  public X509Extensions getExtensions() {
    if (this.extensions == null) {
      return null;
    } else {
      return this.extensions;
    }
  }


  /**
   * <a name="__doc-getSignatureAlgorithmName"></a>
   * <fo:inline><p>
   * Returns the signature algorithm name that is used by this
   * <code>AttributeCertificate</code>.
   * </p></fo:inline> <br/> Returns:The algorithm name. If the attribute
   * certificate does not have a signature algorithm, this method returns
   * <code>null</code>. <br/> See Also:
   *      {@link java.security.cert.X509Certificate#getSigAlgName()
   *      java.security.cert.X509Certificate#getSigAlgName()} , {@link AttributeCertificate#getSignatureAlgorithm()}
   * 
   */
  public String getSignatureAlgorithmName() {
    if (this.signatureAlgorithm == null) {
      return null;
    } else {
      return this.signatureAlgorithm.getName();
    }
  }


  /**
   * <a name="__doc-toASN1Object"></a>
   * <fo:inline><p>
   * Returns the ASN1Object representing the Attribute Certificate.
   * </p></fo:inline> <br/> Returns:The ASN1Object that represents the
   * Attribute Certificate.
   * 
   */
  @Override
  public ASN1Object toASN1Object() {

    return this.asn1Structure.toASN1Object();
  }


  /**
   * <a name="__doc-toString"></a>
   * <fo:inline><p>
   * Returns a human readable String representation of the
   * <code>AttributeCertificate</code>.
   * </p></fo:inline> <br/> Returns:The String representing the attribute
   * certificate
   * 
   */
  @Override
  public String toString() {
    // Reads several fields without locking, so a decode running at the same time can produce mixed
    // output.
    StringBuffer toString = new StringBuffer();
    // This not a MT easy toString implementation as it depends on nonfinal
    // local members.
    toString.append("Version: " + this.version + "\n");
    if (this.serialNumber != null) {
      toString.append("Serial number: " + this.serialNumber
          + "\n");
    }
    if (this.signatureAlgorithm != null) {
      toString.append("Signature algorithm: " + this.signatureAlgorithm
          + "\n");
    }
    if (this.ownerDN != null) {
      toString.append("OwnerSubject: "
          + this.ownerDN + "\n");
    }
    if (this.issuerDN != null) {
      toString.append("Issuer: " + (this.issuerDN) + "\n");
    }
    if (this.notBefore != null) {
      toString.append("Valid not before: " + this.notBefore + "\n");
    }
    if (this.notAfter != null) {
      toString.append("      not after:  " + this.notAfter + "\n");
    }
    if (this.issuerUniqueId != null) {
      toString.append("Issuer Unique ID: " + this.issuerUniqueId
          + "\n");
    }

    if (this.attributes != null) {
      toString.append("Attributes: " + this.attributes.size()
          + "\n");
      int attrPos = 0;
      // Iteration follows HashMap order, so the numbers printed do not follow the order of the
      // attributes in the encoding.
      for (ObjectID oid : (Set<ObjectID>) this.attributes.keySet()) {
        toString.append("Attribute " + attrPos + ": " + oid.toString() + "\n");
        attrPos++;
      }
    }
    return toString.toString();
  }


  /**
   * <a name="__doc-encodeToBytes"></a>
   * <fo:inline><p>
   * Helper: encodes the <code>byte[]</code> array with the DER encoding of
   * the attribute certificate.
   * </p></fo:inline> <br/> Returns:the encoded attribute certificate
   * 
   */
  byte[] encodeToBytes() {
    return this.asn1Structure.toByteArray();
  }


  /**
   * <a name="__doc-getSignatureAlgorithm"></a>
   * <fo:inline><p>
   * Returns the <code>AlgorithmID</code> of the signature algorithm that is
   * used by this <code>AttributeCertificate</code>.
   * </p></fo:inline> <br/> Returns:The algorithm identifier. If the attribute
   * certificate does not have a signature algorithm, this method returns
   * <code>null</code>. <br/> See Also:
   *      {@link AttributeCertificate#getSignatureAlgorithmName()
   *      AttributeCertificate#getSignatureAlgorithmName()}
   * 
   */
  @Override
  public AlgorithmID getSignatureAlgorithm() {
    return this.signatureAlgorithm;
  }


  /**
   * <a name="__doc-getSigned"></a>
   * <fo:inline><p>
   * Returns the signed data of this <code>AttributeCertificate</code>.
   * </p></fo:inline> <br/> Returns:The DER-encoded data of the the attribute
   * certificate that is signed. <br/>
   * See Also:{@link AttributeCertificate#getSignature()} , {@link java.security.cert.Certificate#getEncoded()}
   * 
   */
  @Override
  public byte[] getSigned() {
    // The signed part in definite-length form; these are the bytes a signature check over
    // getSignature works on.
    return this.tbsCertificate.toByteArray();
  }


  /**
   * <a name="__doc-getSignature"></a>
   * <fo:inline><p>
   * Returns the signature of this <code>AttributeCertificate</code>.
   * </p></fo:inline> <br/> Returns:The signature as a <code>byte[]</code> array.
   * <br/> See Also:{@link AttributeCertificate#getSigned()} ,
   *      {@link java.security.cert.Certificate#getEncoded()
   *      java.security.cert.Certificate#getEncoded()}
   * 
   */
  @Override
  public byte[] getSignature() {
    // The stored array is returned without copying, so a caller shares it with this object.
    return this.signatureValue;
  }

}
