/*
 * Produces RSA-PSS signatures over a digest with a token RSA key, using the device's own PSS
 * mechanism when the slot offers it. engineInit lets the superclass bind the key through the
 * wrapped RsaPkcs11RawSigner. It then asks the slot whether mechanism 13 is listed and maps the
 * PSS hash and MGF1 digest to PKCS#11 identifiers. engineSignUsingDigest either hands the digest
 * to the superclass path, which the trace describes as software PSS encoding, or signs it on the
 * device with those identifiers and the salt length. Verification always fails.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.credentials.TokenRSAPrivateKey;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11Information;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

final class RsaPssPkcs11Signature extends RsaPssSignatureImpl {

  /**
   * Shared by all instances and created once when the class loads.
   */
  private static TraceLog traceLog;

  static {
    traceLog = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.security.crypto.rsa", "RsaPssSignatureImplP11");
  }

  /**
   * Decided on each engineInit, and false when the mechanism query itself fails.
   */
  private boolean pssSupported;

  /**
   * hashMechanism and maskMechanism hold the PKCS#11 identifiers passed to
   * SignInitWithRSAPSSParameters; they are set only when init completes the mapping.
   */
  private long hashMechanism;
  private long maskMechanism;
  
  private RsaPkcs11RawSigner signer;

  /**
   * Keeps a typed reference to the same signer object the superclass holds as keyOps, so this
   * class can read its key field.
   */
  RsaPssPkcs11Signature() {
    super(new RsaPkcs11RawSigner());
    
    signer = (RsaPkcs11RawSigner)super.keyOps;
  }

  @Override
  protected void engineInit(PrivateKey privateKey, AlgorithmParameterSpec params) throws InvalidKeyException {
    // Must run first, because signer.key, read just below, is assigned only in
    // RsaPkcs11RawSigner.signingKeyLength.
    super.engineInit(privateKey, params);

    try {

      TokenRSAPrivateKey rsaTokenKey = signer.key;
  
      PKCS11LibraryConnection pkcs11LibraryConnection = rsaTokenKey.getPKCS11LibraryConnection();
      long slotID = rsaTokenKey.getSlotID();

      // The mechanism list is queried on every init, not cached.
      PKCS11Information pkcs11Information = new PKCS11Information(pkcs11LibraryConnection);

      // First check if the RSA PSS signature mechanism (CKM_RSA_PKCS_PSS) is supported
      if (pkcs11Information.getMechanismList(slotID).hasMechanism(13L)) {
        pssSupported = true;
      } else {
        pssSupported = false;
      }
    } catch (UserFatalException e) {
      // Returning here skips the hash and MGF checks below, so an unsupported digest is not
      // rejected on this path. Signing then always takes the superclass route.
      pssSupported = false;
      return;
    }

    // Find the PKCS#11 mechanism identifier that corresponds to the hash algorithm
    AlgorithmID hashAlgorithm = pssParams.getHashAlgorithm();
    // Only SHA-1, SHA-224, SHA-256, SHA-384 and SHA-512 map to identifiers. For example, SHA-256
    // yields 592.
    if (hashAlgorithm.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha1)) {
      hashMechanism = 544L; // CKM_SHA_1
    } else if (hashAlgorithm.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha224)) {
      hashMechanism = 597L; // CKM_SHA224
    } else if (hashAlgorithm.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha256)) {
      hashMechanism = 592L; // CKM_SHA256
    } else if (hashAlgorithm.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha384)) {
      hashMechanism = 608L; // CKM_SHA384
    } else if (hashAlgorithm.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha512)) {
      hashMechanism = 624L; // CKM_SHA512
    } else {
      // pssSupported has already been set when this rejection happens.
      throw new InvalidKeyException("Invalid Algorithm Parameters: Unsupported digest algorithm '"
          + hashAlgorithm.toMessageString() + "'");
    }

    // maskGen and pssParams are inherited state filled in by the superclass init. Only MGF1 is
    // accepted.
    if (!(maskGen instanceof Mgf1)) {
      AlgorithmID maskGenAlgorithm = pssParams.getMaskGenAlgorithm();
      throw new InvalidKeyException("Invalid Algorithm Parameters: Unsupported mask generation function (MGF) '"
          + maskGenAlgorithm.toMessageString() + "'");
    }

    Mgf1 maskGenFunction = (Mgf1)maskGen;
    AlgorithmID digestGenAlgorithm = maskGenFunction.getDigestAlgorithm();
    // Mapped independently of the PSS hash, so for example a SHA-256 hash with MGF1-SHA1 yields
    // 592 and 1.
    if (digestGenAlgorithm.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha1)) {
      maskMechanism = 1L; // CKG_MGF1_SHA1
    } else if (digestGenAlgorithm.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha224)) {
      maskMechanism = 5L; // CKG_MGF1_SHA224
    } else if (digestGenAlgorithm.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha256)) {
      maskMechanism = 2L; // CKG_MGF1_SHA256
    } else if (digestGenAlgorithm.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha384)) {
      maskMechanism = 3L; // CKG_MGF1_SHA384
    } else if (digestGenAlgorithm.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha512)) {
      maskMechanism = 4L; // CKG_MGF1_SHA512
    } else {
      throw new InvalidKeyException(
          "Invalid Algorithm Parameters: Unsupported mask generation function digest algorithm '"
              + digestGenAlgorithm.toMessageString() + "'");
    }
  }

  /**
   * Throws a RuntimeException rather than InvalidKeyException.
   */
  protected void engineInit(PublicKey publicKey, AlgorithmParameterSpec params) throws InvalidKeyException {
    throw new RuntimeException("Signature verification on a PKCS#11 hardware device is not supported.");
  }

  @Override
  protected byte[] engineSignUsingDigest(byte[] digest) throws SignatureException {

    // When the device lacks PSS, the superclass path performs the encoding and the raw signer then
    // signs the result.
    if (!pssSupported) {
      traceLog.trace("engineSignUsingDigest - Performing PSS encoding in software because the CKM_RSA_PKCS_PSS mechanism is not supported by this PKCS#11 device");
      return super.engineSignUsingDigest(digest);
    } else {
      traceLog.trace("engineSignUsingDigest - Performing PSS encoding on the PKCS#11 device.");
    }

    TokenRSAPrivateKey rsaTokenKey = signer.key;

    // get the handle to the JNIPKCS11 instance
    JNIPKCS11 jniP11;
    try {
      jniP11 = rsaTokenKey.getPKCS11LibraryConnection().getJNIPKCS11();
    } catch (UserFatalException e) {
      throw new SignatureException(
          "Signature generation on thePKCS#11 device failed; unable to access the PKCS#11 API", e);
    }

    long slotID = rsaTokenKey.getSlotID();
    long session = 0;
    try {
      // If acquisition throws, no release happens, because the inner try has not been entered.
      session = jniP11.getTemporarySession(slotID);

      try {
        // 13 is CKM_RSA_PKCS_PSS
        jniP11.SignInitWithRSAPSSParameters(session, 13L, rsaTokenKey.getObjectHandle(), hashMechanism,
            maskMechanism, pssParams.getSaltLength());

        return jniP11.sign(session, digest);

      } finally {
        jniP11.releaseTemporarySession(slotID, session);
      }
    } catch (UserFatalException e) {
      throw new SignatureException("Signature generation on the PKCS#11 device failed", e);
    }
  }

  /**
   * Both verification overloads throw a checked SignatureException instead of returning false.
   */
  protected boolean engineVerifyUsingDigest(byte[] digest, byte[] signature) throws SignatureException {
    throw new SignatureException("Signature verification on a PKCS#11 hardware device is not supported");
  }

  protected boolean engineVerifyUsingDigest(byte[] digest, byte[] signature, int offset, int length) throws SignatureException {
    throw new SignatureException("Signature verification on a PKCS#11 hardware device is not supported");
  }
}
