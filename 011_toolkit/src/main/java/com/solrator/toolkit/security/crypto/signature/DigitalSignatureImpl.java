package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.provider.Entrust;

import iaik.asn1.NULL;
import iaik.asn1.ObjectID;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of a digital signature algorithm. This class provides a base class for implementations of digital
 * signature algorithms for the Java Cryptography Architecture (JCA).
 */
public abstract class DigitalSignatureImpl {

  /**
   * Immutable description of one digest algorithm: its JCA name, an optional CAPI implementation
   * name and its output length in bytes. Instances exist only as the constants below, since the
   * constructor is private.
   */
  public static final class DigestAlgorithmInfo {

    public static final DigestAlgorithmInfo MD2;
    public static final DigestAlgorithmInfo MD5;
    public static final DigestAlgorithmInfo SHA1;
    public static final DigestAlgorithmInfo SHA224;
    public static final DigestAlgorithmInfo SHA256;
    public static final DigestAlgorithmInfo SHA384;
    public static final DigestAlgorithmInfo SHA512;
    public static final DigestAlgorithmInfo SSL3_SHAMD5; 
    
    /**
     * Lookup uses only the OID, so any parameters on the given AlgorithmID are ignored. A null id,
     * or an OID not registered below, ends in NoSuchAlgorithmException. SSL3_SHAMD5 is never
     * registered, so it is never returned here.
     */
    public static DigestAlgorithmInfo getInstance(final AlgorithmID id) throws NoSuchAlgorithmException {
      DigestAlgorithmInfo returnMe = null;
      if (id != null) {
        returnMe = instancesByOid.get(id.getAlgorithm());
      }
      if (returnMe == null) {
        throw new NoSuchAlgorithmException("The digest algorithm '" + (id != null ? id.toMessageString() : "null")
            + "' is not supported in the Entrust digital signature algorithm architecture");
      }
      return returnMe;
    }
    
    
    /**
     * Filled once in the static initializer and not changed afterwards. Keyed by OID rather than
     * by AlgorithmID.
     */
    private static final Map<ObjectID, DigestAlgorithmInfo> instancesByOid = new HashMap<ObjectID, DigestAlgorithmInfo>(10);
    static {
      // NULL parameters are attached to each AlgorithmID used when constructing the DigestAlgorithmInfo objects.

      AlgorithmID digestAlgorithmID = (AlgorithmID) AlgorithmID.MessageDigestAlgs.md2.clone();
      digestAlgorithmID.setParameters(new NULL());
      // Digest sizes are the fixed output lengths: 16 bytes for MD2 and MD5, 20 for SHA-1, 28 for
      // SHA-224, 32 for SHA-256, 48 for SHA-384 and 64 for SHA-512. A null CAPI name means no CAPI
      // implementation is used.
      MD2 = new DigestAlgorithmInfo(digestAlgorithmID.getJCAAlgName(), null, 16);
      instancesByOid.put(digestAlgorithmID.getAlgorithm(), MD2);

      digestAlgorithmID = (AlgorithmID) AlgorithmID.MessageDigestAlgs.md5.clone();
      digestAlgorithmID.setParameters(new NULL());
      MD5 = new DigestAlgorithmInfo(digestAlgorithmID.getJCAAlgName(), "MD5CAPI", 16);
      instancesByOid.put(digestAlgorithmID.getAlgorithm(), MD5);

      digestAlgorithmID = (AlgorithmID) AlgorithmID.MessageDigestAlgs.id_sha1.clone();
      digestAlgorithmID.setParameters(new NULL());
      SHA1 = new DigestAlgorithmInfo(digestAlgorithmID.getJCAAlgName(), "SHA1CAPI", 20);
      instancesByOid.put(digestAlgorithmID.getAlgorithm(), SHA1);
      
      digestAlgorithmID = (AlgorithmID) AlgorithmID.MessageDigestAlgs.id_sha224.clone();
      digestAlgorithmID.setParameters(new NULL());
      SHA224 = new DigestAlgorithmInfo(digestAlgorithmID.getJCAAlgName(), null, 28);
      instancesByOid.put(digestAlgorithmID.getAlgorithm(), SHA224);

      digestAlgorithmID = (AlgorithmID) AlgorithmID.MessageDigestAlgs.id_sha256.clone();
      digestAlgorithmID.setParameters(new NULL());
      SHA256 = new DigestAlgorithmInfo(digestAlgorithmID.getJCAAlgName(), "SHA256CAPI", 32);
      instancesByOid.put(digestAlgorithmID.getAlgorithm(), SHA256);

      digestAlgorithmID = (AlgorithmID) AlgorithmID.MessageDigestAlgs.id_sha384.clone();
      digestAlgorithmID.setParameters(new NULL());
      SHA384 = new DigestAlgorithmInfo(digestAlgorithmID.getJCAAlgName(), "SHA384CAPI", 48);
      instancesByOid.put(digestAlgorithmID.getAlgorithm(), SHA384);

      digestAlgorithmID = (AlgorithmID) AlgorithmID.MessageDigestAlgs.id_sha512.clone();
      digestAlgorithmID.setParameters(new NULL());
      SHA512 = new DigestAlgorithmInfo(digestAlgorithmID.getJCAAlgName(), "SHA512CAPI", 64);
      instancesByOid.put(digestAlgorithmID.getAlgorithm(), SHA512);
      
      // 36 bytes is 16 (MD5) plus 20 (SHA-1). It has no OID and is not put in the map, so it is
      // reachable only through this constant.
      SSL3_SHAMD5 = new DigestAlgorithmInfo("SSL3-SHAMD5","SSL3-SHAMD5CAPI",36);
    }

    /**
     * @param jcaAlgName
     *          the JCA name of the digest algorithm
     * @param capiAlgName
     *          name of implementation to use where a CAPI implementation exists, or <code>null</code>
     * @param digestSize
     *          the number of bytes produced by the digest algorithm
     */
    private DigestAlgorithmInfo(final String jcaAlgName, final String capiAlgName, final int digestSize) {
      this.jcaAlgName = jcaAlgName;
      this.capiAlgName = capiAlgName;
      this.digestSize = digestSize;
    }

    /**
     * The name of this DigestAlgorithm in the Java Cryptography Architecture (JCA). This is JCA-dependent and so
     * intended for internal use.
     */
    private String jcaAlgName;

    String getJcaAlgName() {
      return this.jcaAlgName;
    }

    /**
     * May be null; see getCapiAlgName.
     */
    private String capiAlgName;

    /**
     * @return <code>null</code> if this digest does not have a CAPI-based implementation
     */
    String getCapiAlgName() {
      return this.capiAlgName;
    }

    /**
     * The name of this DigestAlgorithm in the Java Cryptography Architecture (JCA).
     * 
     * @return The name of this {@link DigestAlgorithmInfo} in the Java Cryptography Architecture (JCA)
     */
    public String getDigestAlgName() {
      return this.jcaAlgName;
    }

    private int digestSize;

    /**
     * @return the number of bytes produced by the digest algorithm.
     */
    public int getDigestSize() {
      return digestSize;
    }
  }

  /**
   * Set through setPrng. When non-null it takes precedence over defaultPrng.
   */
  private SecureRandom explicitPrng;

  /**
   * Created on the first getPrng call that finds no explicit generator, then reused.
   */
  private SecureRandom defaultPrng;

  protected DigitalSignatureImpl() {
  }

  /**
   * Package access method to directly set a {@link SecureRandom} implementation to employ.
   * 
   * @param explicitPrng
   *          the SecureRandom implementation that this instance of {@link DigitalSignatureImpl} will employ.
   */
  final void setPrng(final SecureRandom explicitPrng) {
    // Passing null makes getPrng fall back to the default generator.
    this.explicitPrng = explicitPrng;
  }

  /**
   * This is a getter for a {@link SecureRandom} implementation for this algorithm to use.
   * 
   * @return A SecureRandom implementation for this algorithm to use.
   */
  protected final SecureRandom getPrng() {
    // The explicit generator wins. Otherwise the default is fetched once and cached in
    // defaultPrng.
    SecureRandom returnMe;
    if (explicitPrng != null) {
      returnMe = explicitPrng;
    }
    else {
      if (defaultPrng == null) {
        defaultPrng = Entrust.getDefaultSecureRandomInstance();
      }
      returnMe = this.defaultPrng;
    }
    return returnMe;
  }

  private DigestAlgorithmInfo digestAlgInfo;

  protected final void setDigestAlgInfo(final DigestAlgorithmInfo digestAlgInfo) {
    // Stored as given; null is not rejected here.
    this.digestAlgInfo = digestAlgInfo;
  }

  protected final DigestAlgorithmInfo getDigestAlgInfo() {
    return this.digestAlgInfo;
  }

  abstract protected void configureDigestAlg(boolean requireStreamingSupport);

  abstract protected void engineInitSign(PrivateKey privateKey, AlgorithmParameterSpec params)
      throws InvalidKeyException;

  abstract protected void engineInitVerify(PublicKey publicKey, AlgorithmParameterSpec params)
      throws InvalidKeyException;

  abstract protected void engineUpdate(byte b) throws SignatureException;

  abstract protected void engineUpdate(byte[] b, int off, int len) throws SignatureException;

  abstract protected byte[] engineSign() throws SignatureException;

  abstract protected int engineSign(byte[] outbuf, int offset, int len) throws SignatureException;

  abstract protected boolean engineVerify(byte[] sigBytes) throws SignatureException;

  abstract protected boolean engineVerify(byte[] sigBytes, int offset, int length) throws SignatureException;

  abstract protected byte[] getDigest();

}
