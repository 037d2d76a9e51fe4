package iaik.cms;

import com.solrator.toolkit.asn1.tsp.MessageImprint;
import com.solrator.toolkit.asn1.tsp.TimeStampToken;
import com.solrator.toolkit.exceptions.TimeStampException;
import com.solrator.toolkit.timestamp.TimeStampClient;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.smime.ess.SigningCertificate;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * This class represents a SignerInfo object defined in PKCS#7 / CMS.
 *
 * ASN.1 description:
 * <pre>
 *  SignerInfo ::= SEQUENCE {
 *      version CMSVersion,
 *      sid SignerIdentifier,
 *      digestAlgorithm DigestAlgorithmIdentifier,
 *      signedAttrs [0] IMPLICIT SignedAttributes OPTIONAL,
 *      signatureAlgorithm SignatureAlgorithmIdentifier,
 *      signature SignatureValue,
 *      unsignedAttrs [1] IMPLICIT UnsignedAttributes OPTIONAL
 *  }
 *
 *  SignedAttributes ::= SET SIZE (1..MAX) OF Attribute
 *  UnsignedAttributes ::= SET SIZE (1..MAX) OF Attribute
 *  Attribute ::= SEQUENCE {
 *      attrType OBJECT IDENTIFIER,
 *      attrValues SET OF AttributeValue
 *  }
 *  AttributeValue ::= ANY
 *  SignatureValue ::= OCTET STRING
 * </pre>
 *
 */

public class SignerInfo implements ASN1Type, EncodeListener {

  /**
   * Debug mode flag.
   */
  private static boolean debugMode = false;

  /**
   * The delayed calculator for the digest of the signed content.
   */
  SignedContentSource digestCalculator;

  /**
   * The version number of the actual SignerInfo record.
   */
  int version = 1;

  /**
   * The certificate identifier of the signer.
   */
  CertificateIdentifier signerIdentifier;

  /**
   * The digest algorithm to generate the message digest of the content to be signed.
   * Must be included in the list of digestAlgorithms of the SignedData object.
   */
  AlgorithmID digestAlgorithm = AlgorithmID.sha1;

  /**
   * Attributes that are signed in addition to the content of the signed data object.
   * If no messageDigest attribute is included, it is added on encoding.
   */
  Attribute[] signedAttributes;

  /**
   * Algorithm identifier for the signature. This algorithm may differ from the
   * digest algorithm.
   */
  AlgorithmID signatureAlgorithm = AlgorithmID.rsaEncryption;

  /**
   * The signature value calculated over the message digest of the content, or
   * over the signed attributes if these are present.
   */
  byte[] signatureValue;

  /**
   * Attributes that are not signed yet. E.g. a timestamp token
   * may be included here.
   */
  Attribute[] unsignedAttributes = null;

  /**
   * Required for delayed signature calculation.
   */
  PrivateKey privateKey;

  /**
   * The used security provider.
   */
  SecurityProvider securityProvider = SecurityProvider.getSecurityProvider();

  /**
   * Timestamp information.
   */
  private TimeStampClient timeStampClient = null;
  /**
   * Cached between encodings. Hint 3 reuses it only while its message imprint still matches the
   * current signature value; otherwise a new token is requested.
   */
  private TimeStampToken timeStampToken;

  // cached class object of iaik.asn1.structures.Attribute
  static java.lang.Class attributeClass;

  static {
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  /**
   * Create a SignerInfo object, which is used as SignerInfo of a SignedData
   * object.
   */
  public SignerInfo() {
  }

  /**
   * Defines the signer with its certificate reference, the digest algorithm to be
   * used and its private key. The signature algorithm is derived from the
   * algorithm of the given private key: rsaEncryption for RSA, dsa for DSA and
   * ecdsaWithSHA1 for ECDSA keys.
   *
   * @param signerIdentifier the identifier of the signer's certificate, either an
   * IssuerAndSerialNumber or a SubjectKeyIdentifier
   * @param digestAlgorithm the algorithm identifier id for the digest algorithm to
   * be used
   * @param privateKey key used for creating the signature.
   */
  public SignerInfo(CertificateIdentifier signerIdentifier,
      AlgorithmID digestAlgorithm, PrivateKey privateKey) {

    this();

    this.signerIdentifier = signerIdentifier;
    // Key id type 0 (IssuerAndSerialNumber) keeps version 1 and type 1 (SubjectKeyIdentifier)
    // needs version 3. Any other type is rejected.
    int type = signerIdentifier.getKeyIdType();
    if (type == 1)
      this.version = 3;
    else if (type != 0)
      throw new IllegalArgumentException("Invalid signerIdentifier! Expected SubjectKeyIdentifier or IssuerAndSerialNumber!");

    this.digestAlgorithm = digestAlgorithm;
    this.privateKey = privateKey;

    // Exact, case-sensitive match on "RSA", "DSA" and "ECDSA". Any other name, such as "EC", is
    // rejected here.
    String keyAlgorithm = privateKey.getAlgorithm();
    if (keyAlgorithm.equals ("RSA"))
      this.signatureAlgorithm = AlgorithmID.rsaEncryption;
    else if (keyAlgorithm.equals ("DSA"))
      this.signatureAlgorithm = AlgorithmID.dsa;
    else if (keyAlgorithm.equals ("ECDSA"))
      this.signatureAlgorithm = AlgorithmID.ecdsaWithSHA1;
    else
      throw new IllegalArgumentException("Invalid key algorithm: "
          + privateKey.getAlgorithm());
  }

  /**
   * Defines the signer with its certificate reference, the digest algorithm to be
   * used, the signature algorithm and its private key. The given signature
   * algorithm replaces the one derived from the private key.
   *
   * @param signerIdentifier the identifier of the signer's certificate, either an
   * IssuerAndSerialNumber or a SubjectKeyIdentifier
   * @param digestAlgorithm the algorithm identifier id for the digest algorithm to
   * be used
   * @param signatureAlgorithm the algorithm used to generate the signature
   * @param privateKey key used for creating the signature.
   */
  public SignerInfo(CertificateIdentifier signerIdentifier,
      AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
      PrivateKey privateKey) {
    // The chained constructor still checks the identifier and the key algorithm, so an unsupported
    // key throws even when a signature algorithm is given. The explicit algorithm then overwrites
    // the derived one.
    this(signerIdentifier, digestAlgorithm, privateKey);
    this.signatureAlgorithm = signatureAlgorithm;
  }

  /**
   * Creates a SignerInfo object from a SignerInfo descriptor in a ASN1Object.
   *
   * @param asn1 The ASN1 structure parsed.
   * @exception CodingException The SignerInfo could not be parsed from the given
   * ASN1 object.
   */
  public SignerInfo(ASN1Object asn1) throws CodingException {
    this();
    decode(asn1);
  }

  /**
   * Decode a SignerInfo record from an ASN1Object. If any error occurrs while
   * parsing, than a CodingException is thrown.
   *
   * @param asn1 The ASN.1 object to parse.
   * @exception CodingException If any error occurrs duting decoding.
   */
  public void decode(ASN1Object asn1) throws CodingException {
    ASN1Object signerInfo = null;
    CON_SPEC conSpec = null;
    int listOffset = 0;
    try {
      signerInfo = asn1;
      // get the version
      version = ((BigInteger) signerInfo.getComponentAt(0).getValue()).intValue();
      // set the signerIdentifier
      signerIdentifier = new SignerRecipientIdentifier (signerInfo.getComponentAt(1)).getCertificateIdentifier();

      // set the digestAlgorithm from the given algorithm id
      digestAlgorithm = new AlgorithmID(signerInfo.getComponentAt(2));

      // Component 3 is either the [0] signedAttrs or already the signatureAlgorithm. listOffset
      // shifts every later index by one: with signed attributes the signature is at 5 and unsigned
      // attributes at 6, without them at 4 and 5.
      ASN1Object temp = signerInfo.getComponentAt(3);
      if (temp.isA(ASN.CON_SPEC)) {
        // Any context-specific component here is taken as signedAttrs; its tag number is not
        // checked.
        conSpec = (CON_SPEC) temp;
        // guarantees implicit tagged SignedAttrs
        conSpec.forceImplicitlyTagged(ASN.SEQUENCE);
        // The class object is looked up once and cached in attributeClass for later decodes.
        signedAttributes = (iaik.asn1.structures.Attribute[])ASN.parseSequenceOf((ASN1Object) conSpec.getValue(), 
               attributeClass == null ? attributeClass = SignerInfo.loadClass("iaik.asn1.structures.Attribute") : attributeClass);
        listOffset++;
      }

      // the signature algorithm id
      signatureAlgorithm = new AlgorithmID(signerInfo.getComponentAt(3 + listOffset));

      signatureValue = (byte[]) signerInfo.getComponentAt(4 + listOffset).getValue();
      // Unsigned attributes are parsed only if a component follows the signature value.
      if (5 + listOffset < signerInfo.countComponents()) {
        // Whatever follows the signature must be a CON_SPEC; anything else ends in a
        // ClassCastException, reported below as CodingException.
        conSpec = (CON_SPEC) signerInfo.getComponentAt(5 + listOffset);
        //guarantees implicit tagged unsignedAttributes
        conSpec.forceImplicitlyTagged(ASN.SEQUENCE);
        this.unsignedAttributes = (iaik.asn1.structures.Attribute[])ASN.parseSequenceOf((ASN1Object) conSpec.getValue(), 
               attributeClass == null ? attributeClass = SignerInfo.loadClass("iaik.asn1.structures.Attribute") : attributeClass);
      }
    } catch (Exception ex) {
      // Every failure, including index errors on truncated input, becomes a CodingException
      // carrying only the original exception text.
      throw new CodingException(ex.toString());
    }
  }

  /**
   * Encode a SignerInfo as an ASN1Object for inclusion into the SignedData data
   * structure.
   *
   * @exception CodingException The SignerInfo could not be encoded.
   * @return The corresponding ASN.1 object.
   */
  public ASN1Object toASN1Object() throws CodingException {
    boolean implicit = false;
    // generate new asn1 object from this signerInfo
    SEQUENCE asn1SignerInfo = new SEQUENCE();

    try {
      asn1SignerInfo.addComponent(new INTEGER(version));

      // add the signer identifier
      asn1SignerInfo.addComponent(new SignerRecipientIdentifier(this.signerIdentifier).toASN1Object());

      // add the digestAlgorithm
      asn1SignerInfo.addComponent(this.digestAlgorithm.toASN1Object());

      // An empty array is treated like null, so no [0] field is written; SignedAttributes needs at
      // least one element.
      if ((signedAttributes != null) && (signedAttributes.length > 0)) { // signedAttributes present

        // This placeholder is encoded only when the messageDigest attribute has to be added here.
        // A user-supplied messageDigest is left untouched, and then this listener never fires.
        OCTET_STRING digest = new OCTET_STRING(); // dummy will be filled later on by encodeCalled
        // Note: if not included from user, add messageDigest with calculated hash later on encode

        // fill in the message digest at encode time
        digest.addEncodeListener(this, 1);
        int len = this.signedAttributes.length;

        // check for presence of the messageDigest attribute
        int i;
        for (i = 0; i < len; i++)
          if (signedAttributes[i].getType().equals(ObjectID.messageDigest))
            break;

        // signedAttributes is replaced by the enlarged copy, so the added attribute stays on this
        // object. A later call finds it and adds nothing.
        if (i == len) { // no messageDigest attribute found
          // we have to add it on this object
          signedAttributes = (Attribute[])Util.resizeArray(signedAttributes, len + 1);
          signedAttributes[len] = new Attribute(ObjectID.messageDigest,
                                                new ASN1Object[] { digest });
        }
        // add the signed Attributes as a implicitly tagged set
        implicit = true;
        // computeSignature encodes the set with the same implicit flag, so the signed bytes match
        // the ones emitted here.
        ASN1Object tagObject = ASN.createSetOf(signedAttributes, implicit);
        asn1SignerInfo.addComponent(new CON_SPEC(0, tagObject, true));
      }

      // add the signatureAlgorithm
      String implName = signatureAlgorithm.getImplementationName();
      // Case-insensitive substring match, so ECDSA names also take the toASN1Object(false) form. A
      // null implementation name uses the default form.
      if ((implName != null) && (implName.toUpperCase().indexOf("DSA") != -1)) {
        // DSA based signature algorithms are encoded with toASN1Object(false)
        asn1SignerInfo.addComponent(signatureAlgorithm.toASN1Object(false));
      } else {
        asn1SignerInfo.addComponent(signatureAlgorithm.toASN1Object());
      }

      // add the signature value
      OCTET_STRING verySignedDigest = new OCTET_STRING(); // dummy not filled yet
      //guarantee the calculation at encode time e.g. to wait for the message digest
      verySignedDigest.addEncodeListener(this, 2);
      // The value is written by encodeCalled with hint 2 while the structure is being encoded, not
      // now.
      asn1SignerInfo.addComponent(verySignedDigest);

      // A timeStampToken attribute is appended to the unsigned attributes. Its placeholder
      // SEQUENCE is filled by hint 3 once the signature exists.
      if (timeStampClient != null) {
        // signature timestamp is to be added
        SEQUENCE tmstmpSeq = new SEQUENCE ();
        // guarantee the calculation at encode time e.g. to wait for the signature
        tmstmpSeq.addEncodeListener(this, 3);

        int len;
        if (this.unsignedAttributes != null) {
          // a timestamp attribute of an earlier encoding is replaced, not added again
          for (len = 0; len < this.unsignedAttributes.length; len++) {
            if (this.unsignedAttributes[len].getType().equals(ObjectID.timeStampToken))
              break;
          }
          // increment size of array: add space for timestamp attribute
          if (len == this.unsignedAttributes.length)
            this.unsignedAttributes =
                 (Attribute[]) Util.resizeArray (this.unsignedAttributes, len+1);
        } else {
          len = 0;
          // allocate space for timestamp attribute
          this.unsignedAttributes = new Attribute[1];
        }

        // set to dummy timestamp attribute
        this.unsignedAttributes[len] = new Attribute(ObjectID.timeStampToken,
                                              new ASN1Object[] { tmstmpSeq });
      }

      // null omits the [1] field entirely.
      if (this.unsignedAttributes != null) // unsignedAttributes present
      {
        ASN1Object tagObject = ASN.createSetOf(this.unsignedAttributes);
        asn1SignerInfo.addComponent(new CON_SPEC(1, tagObject, true));
      }
    } catch (Exception ex) {
      throw new CodingException(ex.toString());
    }

    return asn1SignerInfo;
  }

  /************* interface iaik.asn1.EncodeListener ************************/

  /**
   * Implements the method from interface EncodeListener. Fills the value of an
   * implicitly added messageDigest attribute, the signature value, and the
   * timestamp attribute if requested.
   *
   * @param asn1 The ASN.1 object to encode.
   * @param hint The type of record to be encoded.
   * @exception CodingException If any error occurs during calling.
   */
  public void encodeCalled(ASN1Object asn1, int hint) throws CodingException {
    try {
      // Hints match the listeners registered in toASN1Object: 1 messageDigest, 2 signature value,
      // 3 timestamp token.
      switch (hint) {
      case 1:// digest the content and write it to the messageDigest attribute
        // digestCalculator must be assigned before encoding; a null one fails here and is reported
        // as a CodingException.
        asn1.setValue(digestCalculator.getMessageDigest(digestAlgorithm));
        break;
      case 2:// write the signature value, computing it if not yet done
        // A decoded signature, or one set through setEncryptedDigest, is written as is and not
        // recomputed.
        if (signatureValue == null)
          computeSignature();

        asn1.setValue(signatureValue);
        break;
      case 3:// add a timeStampToken attribute based on the signature
        // The timestamp covers the signature value, so the signature is computed here if hint 2
        // has not produced it yet.
        if (signatureValue == null)
          computeSignature();

        // The cached token is kept only if its imprint equals the hash of the current signature
        // under the client's hash algorithm.
        if (timeStampToken != null) {
          MessageImprint msgImprint =
             new MessageImprint(this.timeStampClient.getHashAlgorithm());
          msgImprint.calculateHashedMessage(signatureValue);
                  
          if (!msgImprint.equals(timeStampToken.getTstInfo().getMessageImprint()))
            timeStampToken = null; // need to get a new token
        }

        if (timeStampToken == null) {
          // Failures of the request arrive as TimeStampException and are reported below with their
          // message chain.
          timeStampToken = timeStampClient.requestTimeStampToken(signatureValue);
        }
        
        ASN1Object tempASN1 = timeStampToken.toASN1Object();
        // Copies the token's top-level components, limited to countComponents() entries, into the
        // placeholder SEQUENCE.
        asn1.setValue((ASN1Object[]) Util.resizeArray((ASN1Object[])tempASN1.getValue(),
                                                      tempASN1.countComponents()));
        break;                                      
      }
    } catch (TimeStampException ex) {
      throw new CodingException("Unable to calculate encrypted digest: " +
              ex.getMessageChain());
    } catch (Exception ex) {
      throw new CodingException("Unable to calculate signature: " +
              ex.getMessage());
    }
  }

  /************* end of interface iaik.asn1.EncodeListener *****************/

  /**
   * Sets the signed attributes to be included into this SignerInfo. If signed
   * attributes are present, the signature is calculated over their encoding.
   *
   * @param signedAttributes the signed attributes
   */
  public void setSignedAttributes(Attribute[] signedAttributes) {
    // Stored without copying. toASN1Object may later replace it with an enlarged copy that holds a
    // messageDigest attribute.
    this.signedAttributes = signedAttributes;
  }

  /**
   * Get the SigningCertificate attribute of this SignerInfo object, if present.
   * Throws an CMSException, if the SigningCertificate attribute could not be parsed.
   *
   * @return the SigningCertificate attribute included in this SignerInfo,
   * or null, if no signing certificate attribute is present.
   *
   * @exception CMSException If the SigningCertificate attribute could not be parsed.
   */
  public SigningCertificate getSigningCertificateAttribute() throws CMSException {
    SigningCertificate signingCert = null;

    // Only the first SigningCertificate attribute is used, and only its first value is parsed.
    Attribute signingCertAttr = getSignedAttribute(ObjectID.signingCertificate);
    if (signingCertAttr != null) { // an attribute has been found
      try {
        signingCert = new SigningCertificate(signingCertAttr.getValue()[0]);
      } catch (CodingException ex) {
        throw new CMSException("Error when parsing SigningCertificate "
          + "attribute: " + ex.getMessage());
      }
    }

    return signingCert;
  }

  /**
   * Verifies the signature included in this SignerInfo. The signature is
   * verified using the following steps:
   * <ul>
   * <li>The digest of the signed content is computed.</li>
   * <li>If signed attributes are included in this SignerInfo, than it is
   * checked if this message digest equals the one included in the attributes. </li> <li>If signed
   * attributes are included in this SignerInfo, than the signature is
   * verified over them using the given public key, else it is
   * verified over the message digest.</li>
   * </ul>
   * @param pub the public key of the signer.
   * @return true if the signature is verified correctly, false otherwise.
   * @exception SignatureException The signature could not be verified.
   * @exception InvalidKeyException
   */
  public boolean verifySignature(PublicKey pub)
      throws SignatureException, InvalidKeyException {

    boolean valid = false;

    try {
      // get the message digest of the content
      byte[] digest = digestCalculator.getMessageDigest(digestAlgorithm);

      // Only null skips the digest check. An empty array still goes through getSignedDigest, which
      // then throws.
      if (signedAttributes != null) {
        // If signed attributes are present in the signer info,
        // check first if the digest (included in the signed attributes)
        // matches the message digest!
        if (!CryptoUtils.equalsBlock(digest, getSignedDigest()))
          throw new SignatureException(
                         "Signature verification error: message hash!");

        // get the encoding for the attributes to check
        byte[] attrValues = DerCoder.encode(ASN.createSetOf(signedAttributes));
        valid = securityProvider.verifySignatureFromSignedAttributes(
                        signatureAlgorithm, digestAlgorithm, pub,
                        attrValues, signatureValue);
      } else {
        // verify the signature over the message digest
        valid = securityProvider.verifySignatureFromHash(
                        signatureAlgorithm, digestAlgorithm, pub,
                        digest, signatureValue);
      }
    } catch (Exception e) {
      // Every failure, including key problems, reaches the caller as SignatureException.
      throw new SignatureException(e.toString());
    }

    return valid;
  }

  /**
   * Get the messageDigest of the data to be signed as included in the
   * messageDigest signed attribute of this SignerInfo. Throws an CMSException, if
   * the messageDigest attribute could not be found.
   *
   * @return the messageDigest included in this SignerInfo.
   *
   * @exception CMSException If no signed attributes or no messageDigest attribute
   * are included.
   */
  public byte [] getSignedDigest() throws CMSException {
    if (signedAttributes == null) {
      throw new CMSException("No signed attributes included!");
    }

    // The first messageDigest attribute wins. Its first value must hold a byte[].
    for (int i = 0; i < signedAttributes.length; i++)
      if (signedAttributes[i].getType().equals(ObjectID.messageDigest)) {
        return (byte[]) signedAttributes[i].getValue()[0].getValue();
      }
    throw new CMSException(
                   "Message digest not included in authenticated attributes!");
  }

  /**
   * Sets the unsigned attributes to be included in this SignerInfo.
   *
   * @param unsignedAttributes The unsigned attributes to be included.
   */
  public void setUnsignedAttributes(
      iaik.asn1.structures.Attribute[] unsignedAttributes) {
    this.unsignedAttributes = unsignedAttributes;
  }

  /**
   * Getter for version number. The version is 1 by default, or 3 if a
   * SubjectKeyIdentifier is used as signer identifier.
   *
   * @return the version transferred in this SignerInfo.
   */
  public int getVersion() {
    return version;
  }

  /**
   * Get the sid contained in this SignerInfo.
   *
   * @return the sid, i.e. the signer identifier of this SignerInfo.
   */
  public CertificateIdentifier getSignerIdentifier() {
    return signerIdentifier;
  }

  /**
   * Checks if the given certificate is the signer certificate of this SignerInfo.
   * It is checked, if the given certificate matches the certificate referenced by
   * the sid field of this SignerInfo. If this SignerInfo contains a
   * SigningCertificate attribute, it is also checked, if the certificate is
   * referenced there.
   *
   * @param cert the certificate to check.
   * @return true if the given certificate is the signer certificate.
   * @exception CMSException The SigningCertificate attribute could not be parsed or
   * SHA-1 is not supported.
   */
  public boolean isSignerCertificate(X509Certificate cert)
      throws CMSException {
    // The sid must match first; a SigningCertificate attribute can only narrow the result.
    if (signerIdentifier.identifiesCert(cert)) {
      if (signedAttributes == null) {
        return true;
      } else {
        // parse the SigningCertificate attribute
        try {
          SigningCertificate certs = getSigningCertificateAttribute();
          // Signed attributes without a SigningCertificate attribute leave the sid match as the
          // only check.
          if (certs == null) {
            return true;
          }
          return certs.isSignerCertificate(cert);
        } catch (NoSuchAlgorithmException ex) {
          throw new CMSException ("Cannot check included SigningCertificate "+
                                  "attribute: Algorithm SHA-1 not supported!");
        }
      }
    }

    return false;
  }

  /**
   * Getter for the digest algorithm used to calculate the message digest.
   *
   * @return the digestAlgorithm id of this SignerInfo.
   */
  public AlgorithmID getDigestAlgorithm() {
    return digestAlgorithm;
  }

  /**
   * Getter for all signed attributes included in this SignerInfo.
   *
   * @return the signed attributes included in this SignerInfo.
   */
  public Attribute[] getSignedAttributes() {
    return signedAttributes;
  }

  /**
   * Gets a signed attribute from this SignerInfo with the given ObjectID,
   * {@code attrId}. Returns {@code null} if no attribute with the given ObjectID
   * could be found.
   *
   * @param attrId the ObjectID of the attribute to find.
   * @return the attribute with the given ObjectID.
   */
  public Attribute getSignedAttribute(ObjectID attrId) {
    if (signedAttributes == null)
      return null;

    // The first attribute with a matching type is returned, even if duplicates follow.
    for (int i = 0; i < signedAttributes.length; i++)
      if (signedAttributes[i].getType().equals(attrId)) {
        return signedAttributes[i];
      }
    return null;
  }

  /**
   * Getter for the signature algorithm of this SignerInfo object. The signature
   * algorithm in this SignerInfo is used to sign the message hash or, if
   * available, the DER encoded signed attributes
   *
   * @return the signature algorithm used to sign the message (or the signed
   * attributes)
   */
  public AlgorithmID getSignatureAlgorithm() {
    return signatureAlgorithm;
  }

  /**
   * Gets the signature value of this SignerInfo.
   *
   * @return the signature value included in this SignerInfo.
   */
  public byte[] getSignatureValue() {
    return signatureValue;
  }

  /**
   * Sets the signature value of this SignerInfo.
   *
   * @param encryptedDigest the bytes to be used as signature value.
   */
  public void setEncryptedDigest(byte[] encryptedDigest) {
    // A non-null value stops computeSignature from running during encoding.
    this.signatureValue = encryptedDigest;
  }

  /**
   * Get all unauthenticated attributes included in this SignerInfo.
   *
   * @return the unauthenticated attributes included in this SignerInfo.
   */
  public Attribute[] getUnsignedAttributes() {
    return unsignedAttributes;
  }

  /**
   * Get the unsigned attribute with the given ObjectID {@code attrId}.
   *
   * @return the unsigned attribute with the given ObjectID.
   */
  public Attribute getUnsignedAttribute(ObjectID attrId) {
    if (unsignedAttributes == null) {
      return null;
    }
    for (int i = 0; i < unsignedAttributes.length; i++)
      if (unsignedAttributes[i].getType().equals(attrId)) {
        return unsignedAttributes[i];
      }
    return null;
  }

  /**
   * Returns a string representation of this SignerInfo.
   */
  public String toString() {
    return this.toString(false);
  }

  /**
   * Returns a string representation of this SignerInfo including the signed and
   * unsigned attributes.
   *
   * @param verbose not used
   *
   * @return the string representation of this signerInfo.
   */
  public String toString(boolean verbose) {
    StringBuffer strBuf = new StringBuffer();
    strBuf.append("Version: " + version + "\n");
    strBuf.append(signerIdentifier);
    strBuf.append("digest_algorithm: " + digestAlgorithm + "\n");
    strBuf.append("signature_algorithm: " + signatureAlgorithm + "\n");
    // Only the length and a short prefix of the signature are printed.
    if (this.signatureValue != null) {
      strBuf.append("signature_value: " + signatureValue.length + " Bytes "
                    + "[" + Util.toString(this.signatureValue, 0, 5)
                    + "...]" + "\n");
    } else {
      strBuf.append("signature_value: yet not set\n");
    }

    if (signedAttributes != null) {
      strBuf.append("signed_attributes:\n");
      for (int i = 0; i < signedAttributes.length; i++)
        strBuf.append(signedAttributes[i].toString());
    }

    if (this.unsignedAttributes != null) {
      strBuf.append("unsigned_attributes:\n");
      for (int i = 0; i < this.unsignedAttributes.length; i++)
        strBuf.append(this.unsignedAttributes[i].toString());
    }

    return strBuf.toString();
  }

  /************* methods for handling signature timestamps *****************/

  /**
   * Sets the timestamp client used to request a timestamp token over the
   * signature value, which is added as unsigned attribute on encoding.
   */
  public void requestTimeStamp(TimeStampClient client) {
    // With a non-null client, every toASN1Object call appends a timestamp attribute. null disables
    // timestamping.
    this.timeStampClient = client;
  }

  /*********************** private methods ********************************/

  /**
   * Compute the signature for this signerInfo. If signed attributes are present in
   * this signerInfo, their DER encoding is signed, else the message digest of the
   * content is signed.
   *
   * @exception Exception
   */
  private void computeSignature() throws Exception {
    // Without signed attributes the content digest is signed directly. Otherwise the DER encoding
    // of the attribute set is signed, built as in toASN1Object.
    if ((this.signedAttributes == null) || (this.signedAttributes.length == 0)) {
      //get the message digest from the content
      byte[] messageDigest = this.digestCalculator.getMessageDigest(digestAlgorithm);
        
      this.signatureValue =
        securityProvider.calculateSignatureFromHash(signatureAlgorithm,
                                                    digestAlgorithm,
                                                    privateKey,
                                                    messageDigest);
    } else {
      byte [] signedBytes = DerCoder.encode(ASN.createSetOf(this.signedAttributes, true));

      this.signatureValue =
        securityProvider.calculateSignatureFromSignedAttributes(signatureAlgorithm,
                                                                digestAlgorithm,
                                                                privateKey,
                                                                signedBytes);
    }
  }

  /**
   * Turns the checked ClassNotFoundException into an error, so it can be used inside expressions
   * such as the attributeClass caching.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
