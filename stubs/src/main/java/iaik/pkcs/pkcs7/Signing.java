// Stand-in for the third-party PKCS#7 library (helper): the JCA signature, digest and cipher engines
// the PKCS#7 classes use; the installed providers first (for signatures, the first that takes the
// key), then BouncyCastle.
package iaik.pkcs.pkcs7;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;

import javax.crypto.Cipher;

final class Signing {
  private static Provider bc;

  private Signing() { }

  static synchronized Provider bc() {
    if (bc == null) {
      bc = new org.bouncycastle.jce.provider.BouncyCastleProvider();
    }
    return bc;
  }

  /** "SHA256" for sha256, "SHA1" for sha1/sha, ... */
  static String digestName(AlgorithmID digest) throws NoSuchAlgorithmException {
    String n = digest.getImplementationName().replace("-", "").toUpperCase();
    return n.equals("SHA") ? "SHA1" : n;
  }

  /** "RSA", "DSA" or "ECDSA" for a key. */
  static String keyName(Key key) {
    String a = key.getAlgorithm().toUpperCase();
    return a.startsWith("EC") ? "ECDSA" : a.startsWith("DSA") ? "DSA" : a.startsWith("RSA") ? "RSA" : a;
  }

  /**
   * The engine of the first installed provider (then BouncyCastle) that takes the key, set to sign
   * with a private key or verify with a public one: a key kept inside a provider (such as the
   * toolkit's) is taken only by that provider's engine, which the JDK's own choice may pass over.
   */
  static Signature signature(String name, Key key) throws GeneralSecurityException {
    for (Provider p : Security.getProviders()) {
      if (p.getService("Signature", name) != null) {
        try {
          return init(Signature.getInstance(name, p), key);
        } catch (GeneralSecurityException e) {
          // the next provider may take the key
        }
      }
    }
    return init(Signature.getInstance(name, bc()), key);
  }

  private static Signature init(Signature sig, Key key) throws InvalidKeyException {
    if (key instanceof PrivateKey) {
      sig.initSign((PrivateKey) key);
    } else {
      sig.initVerify((PublicKey) key);
    }
    return sig;
  }

  static MessageDigest digest(AlgorithmID digest) throws NoSuchAlgorithmException {
    try {
      return MessageDigest.getInstance(digestName(digest));
    } catch (NoSuchAlgorithmException e) {
      return digest.getMessageDigestInstance();
    }
  }

  /** The RSA cipher of a key-encryption algorithm (PKCS#1 v1.5, or OAEP with its parameters). */
  static Cipher rsaCipher(AlgorithmID alg, int mode, Key key) throws GeneralSecurityException {
    if (alg.getAlgorithm().equals(AlgorithmID.rsaESOAEP.getAlgorithm())) {
      Cipher c = Cipher.getInstance("RSA/ECB/OAEPPadding");
      if (alg.getParameter() != null && !alg.getParameter().isA(iaik.asn1.ASN.NULL)) {
        AlgorithmParameters p = AlgorithmParameters.getInstance("OAEP");
        try {
          p.init(iaik.asn1.DerCoder.encode(alg.getParameter()));
        } catch (java.io.IOException e) {
          throw new GeneralSecurityException("Bad OAEP parameters: " + e.getMessage(), e);
        }
        c.init(mode, key, p);
      } else {
        c.init(mode, key);
      }
      return c;
    }
    Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    c.init(mode, key);
    return c;
  }

  static boolean isData(ObjectID type) {
    return type.equals(ObjectID.pkcs7_data);
  }
}
