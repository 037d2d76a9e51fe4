/*
 * Provides the base for the per-key-family engines that DigitalSignature delegates to: it keeps
 * the generator chosen at init and the digest algorithm in use, and subclasses do the actual init,
 * update, sign and verify. DigestAlgorithmInfo is a fixed table of digest algorithms, each with a
 * JCA name, an optional CAPI name, a length in bytes and an AlgorithmID, and getInstance looks
 * them up by OID.
 */
package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.provider.Entrust;

import iaik.asn1.NULL;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

public abstract class DigitalSignatureImpl
{

  public static final class DigestAlgorithmInfo
  {

    public static final DigestAlgorithmInfo MD2;
    public static final DigestAlgorithmInfo MD5;
    public static final DigestAlgorithmInfo SHA1;
    public static final DigestAlgorithmInfo SHA224;
    public static final DigestAlgorithmInfo SHA256;
    public static final DigestAlgorithmInfo SHA384;
    public static final DigestAlgorithmInfo SHA512;

    /** 36 byte combined SHA/MD5 digest (SSL 3.0) */
    public static final DigestAlgorithmInfo SSL3_SHAMD5;

    /**
     * Keyed by each AlgorithmID's getAlgorithm() value; SSL3_SHAMD5 is never added because it has
     * no AlgorithmID, so getInstance cannot return it.
     */
    private static final Map infoByOid = new HashMap(10);

    static {
      // The clone is changed by setParameters instead of the shared constant AlgorithmID.
      AlgorithmID algId =
          ((AlgorithmID) AlgorithmID.MessageDigestAlgs.md2.clone());

      // Every table entry gets an explicit NULL parameter on its cloned identifier.
      algId.setParameters(new NULL());
      MD2 = new DigestAlgorithmInfo(algId.getJCAAlgName(), null, 16, algId);
      infoByOid.put(algId.getAlgorithm(), MD2);

      algId = (AlgorithmID) AlgorithmID.MessageDigestAlgs.md5.clone();
      algId.setParameters(new NULL());
      // Only MD5, SHA1 and SSL3_SHAMD5 carry a CAPI name; the others store null.
      MD5 =
          new DigestAlgorithmInfo(algId.getJCAAlgName(), "MD5CAPI", 16, algId);
      infoByOid.put(algId.getAlgorithm(), MD5);

      algId = (AlgorithmID) AlgorithmID.MessageDigestAlgs.id_sha1.clone();
      algId.setParameters(new NULL());
      SHA1 =
          new DigestAlgorithmInfo(algId.getJCAAlgName(), "SHA1CAPI", 20, algId);
      infoByOid.put(algId.getAlgorithm(), SHA1);

      algId = (AlgorithmID) AlgorithmID.MessageDigestAlgs.id_sha224.clone();
      algId.setParameters(new NULL());
      SHA224 = new DigestAlgorithmInfo(algId.getJCAAlgName(), null, 28, algId);
      infoByOid.put(algId.getAlgorithm(), SHA224);

      algId = (AlgorithmID) AlgorithmID.MessageDigestAlgs.id_sha256.clone();
      algId.setParameters(new NULL());
      SHA256 = new DigestAlgorithmInfo(algId.getJCAAlgName(), null, 32, algId);
      infoByOid.put(algId.getAlgorithm(), SHA256);

      algId = (AlgorithmID) AlgorithmID.MessageDigestAlgs.id_sha384.clone();
      algId.setParameters(new NULL());
      SHA384 = new DigestAlgorithmInfo(algId.getJCAAlgName(), null, 48, algId);
      infoByOid.put(algId.getAlgorithm(), SHA384);

      algId = (AlgorithmID) AlgorithmID.MessageDigestAlgs.id_sha512.clone();
      algId.setParameters(new NULL());
      SHA512 = new DigestAlgorithmInfo(algId.getJCAAlgName(), null, 64, algId);
      infoByOid.put(algId.getAlgorithm(), SHA512);

      // The length 36 is the SHA-1 digest of 20 bytes plus the MD5 digest of 16 bytes.
      SSL3_SHAMD5 =
          new DigestAlgorithmInfo("SSL3-SHAMD5", "SSL3-SHAMD5" + "CAPI", 36, null);
    }

    public static DigestAlgorithmInfo getInstance(AlgorithmID algId)
        throws NoSuchAlgorithmException
    {
      DigestAlgorithmInfo info = null;
      // A null algId skips the lookup, so it ends in the same exception as an unknown OID, and the
      // message shows "null".
      if (algId != null) {
        info = (DigestAlgorithmInfo) infoByOid.get(algId.getAlgorithm());
      }
      if (info == null) {
        throw new NoSuchAlgorithmException("The digest algorithm '"
                                           + (algId == null ? "null"
                                               : algId.toMessageString())
                                           + "'"
                                           + " is not supported in the"
                                           + " Entrust digital signature"
                                           + " algorithm architecture");
      }
      return info;
    }

    private String jcaName;
    private String capiName;
    private int digestLength;

    private AlgorithmID algorithmId;

    private DigestAlgorithmInfo(String jcaName, String capiName,
                                int digestLength,
                                AlgorithmID algId)
    {
      this.jcaName = jcaName;
      this.capiName = capiName;
      this.digestLength = digestLength;
      this.algorithmId = algId;
    }

    String getJcaName()
    {
      return jcaName;
    }

    String getCapiName()
    {
      return capiName;
    }
    
    int getDigestLength()
    {
      return digestLength;
    }

    AlgorithmID getAlgorithmId()
    {
      return algorithmId;
    }
  }

  /**
   * callerPrng is overwritten on every init, even with null; defaultPrng is created at most once
   * per instance and then reused.
   */
  private SecureRandom callerPrng;
  private SecureRandom defaultPrng;

  protected DigitalSignatureImpl()
  {
  }

  final void setPrng(SecureRandom random)
  {
    this.callerPrng = random;
  }

  protected final SecureRandom getPrng()
  {
    // For example, after an init with a null random, the first call builds the provider default,
    // and later calls return that same object.
    if (callerPrng != null) return callerPrng;

    if (defaultPrng == null) {
      defaultPrng = Entrust.getDefaultSecureRandomInstance();
    }
    return defaultPrng;
  }

  /**
   * Set by subclasses; getDigestAlgInfo returns null until they do.
   */
  private DigestAlgorithmInfo digestAlgInfo;

  protected final void setDigestAlgInfo(DigestAlgorithmInfo digestAlgInfo)
  {
    this.digestAlgInfo = digestAlgInfo;
  }

  protected final DigestAlgorithmInfo getDigestAlgInfo()
  {
    return digestAlgInfo;
  }

  /**
   * Called by DigitalSignature right after every engineInitSign or engineInitVerify, with that
   * class's digestAlgEnabled flag.
   */
  protected abstract void configureDigestAlg(boolean externalDigestAvailable);

  /**
   * params may be null when neither the caller nor generateDefaultParameters supplied a spec.
   */
  protected abstract void engineInitSign(PrivateKey key,
                                         AlgorithmParameterSpec params)
      throws InvalidKeyException;

  /**
   * On the verify path params is whatever DigitalSignature last stored, which may be null.
   */
  protected abstract void engineInitVerify(PublicKey key,
                                           AlgorithmParameterSpec params)
      throws InvalidKeyException;

  protected abstract void engineUpdate(byte b)
      throws SignatureException;

  protected abstract void engineUpdate(byte[] b, int off, int len)
      throws SignatureException;

  protected abstract byte[] engineSign()
      throws SignatureException;

  protected abstract int engineSign(byte[] buffer, int offset, int len)
      throws SignatureException;

  protected abstract boolean engineVerify(byte[] sig)
      throws SignatureException;

  protected abstract boolean engineVerify(byte[] sigData, int off, int len)
      throws SignatureException;

  /**
   * DigitalSignature.getDigest returns this value once an impl exists.
   */
  protected abstract byte[] getDigest();
}
