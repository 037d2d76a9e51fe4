package iaik.ixsil.core;

import iaik.ixsil.algorithms.DigestAlgorithm;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.exceptions.ReferenceException;

import java.io.InputStream;

/**
 * Read side of a signature Reference. The two boolean constants name the values of the
 * explicit-data flags in setExplicitData and getExplicitData. EXPLICITDATATYPE_RAW_ (false) marks
 * data that is not in digest-input form. EXPLICITDATATYPE_DIGESTINPUT_ (true) marks data that
 * already is. Each refersTo method reports one kind of target, and the dereference method of the
 * same kind returns that target. Every dereference method, like processTransforms and
 * verifyDigest, reports failure through ReferenceException.
 */
public interface VerifierReference {

  /**
   * Constant for datatype which is not to be digested.
   */
  public static final boolean EXPLICITDATATYPE_RAW_ = false;

  /**
   * Constant for datatype which is to be digested.
   */
  public static final boolean EXPLICITDATATYPE_DIGESTINPUT_ = true;

  /**
   * Returns reference id or null, if None.
   * 
   * @return String
   */
  public abstract String getId();

  /**
   * Returns reference URI Attribute.
   * 
   * @return String
   */
  public abstract String getURI();

  /**
   * Returns reference Type Attribute if any, otherwise null.
   * 
   * @return String
   */
  public abstract String getType();

  /**
   * Returns digest algorithm associated with this reference.
   * 
   * @return DigestAlgorithm
   */
  public abstract DigestAlgorithm getDigestAlgorithm();

  /**
   * Returns XML-DSig Transforms or null, if none.
   * 
   * @return Transform[]
   */
  public abstract Transform[] getTransforms();

  /**
   * Set explicit data of this Reference. This method is provided for the
   * application to implement his own caching algorithms and to be released from
   * using the provided ones.
   * <p>
   * Note, that the explicit data provided must be valid for this Reference.
   * 
   * @param explicitData
   * @param dataIsInDigestInputForm
   */
  public abstract void setExplicitData(InputStream explicitData,
      boolean dataIsInDigestInputForm);

  /**
   * Get explicit data of this Reference. This method returns the explicit data,
   * set by the method setExplicitData().
   * 
   * @param requireInputFormatInDigestInputForm
   * @return InputStream
   */
  public abstract InputStream getExplicitData(
      boolean requireInputFormatInDigestInputForm);

  /**
   * Processes the transforms of this Reference.
   * 
   * @return Object
   * @throws ReferenceException
   */
  public abstract java.lang.Object processTransforms(int phase)
      throws ReferenceException;

  /**
   * Verifies digest value of this object.
   * 
   * @return true if no errors occur and digest value is correct.
   * @throws ReferenceException
   */
  public abstract boolean verifyDigest() throws ReferenceException;

  /**
   * Reference refers to Verifier Manifest.
   * 
   * @return boolean
   */
  public abstract boolean refersToManifest();

  /**
   * Reference refers to Verifier Object.
   * 
   * @return boolean
   */
  public abstract boolean refersToObject();

  /**
   * Reference refers to Verifier SignatureProperties.
   * 
   * @return boolean
   */
  public abstract boolean refersToSignatureProperties();

  /**
   * Reference refers to Verifier SignatureProperty.
   * 
   * @return boolean
   */
  public abstract boolean refersToSignatureProperty();

  /**
   * Dereferences this Reference by returning a VerifierManifest object.
   * 
   * @return VerifierManifest
   * @throws ReferenceException
   */
  public abstract VerifierManifest dereferenceManifest()
      throws ReferenceException;

  /**
   * Dereferences this Reference by returning the referenced Object.
   * 
   * @return Object
   * @throws ReferenceException
   */
  public abstract Object dereferenceObject() throws ReferenceException;

  /**
   * Dereferences this Reference by returning a VerifierSignatureProperties
   * object.
   * 
   * @return VerifierSignatureProperties
   * @throws ReferenceException
   */
  public abstract VerifierSignatureProperties dereferenceSignatureProperties()
      throws ReferenceException;

  /**
   * Dereferences this Reference by returning a SignatureProperty object.
   * 
   * @return SignatureProperty
   * @throws ReferenceException
   */
  public abstract SignatureProperty dereferenceSignatureProperty()
      throws ReferenceException;
}
