// Stand-in for the third-party ASN.1 library: X.509 AlgorithmIdentifier with JCA factories.
// The JCA work is handed to the installed providers, then to BouncyCastle.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AlgorithmID implements ASN1Type, Cloneable {
  private static final Map<String, String> implNames = new HashMap<>();
  private static final Provider BC = new BouncyCastleProvider();

  private ObjectID algorithm;
  private ASN1Object parameter;
  private boolean absentAsNull = true;

  public AlgorithmID() { }

  public AlgorithmID(ObjectID algorithm) {
    this.algorithm = algorithm;
  }

  public AlgorithmID(ObjectID algorithm, ASN1Object parameter) {
    this.algorithm = algorithm;
    this.parameter = parameter;
  }

  public AlgorithmID(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public AlgorithmID(DerInputStream in) throws IOException {
    try {
      decode(DerCoder.decode(in));
    } catch (CodingException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  public AlgorithmID(String oid, String name) {
    this(oid, name, null);
  }

  /** Registers the name and the JCA implementation name for the OID. */
  public AlgorithmID(String oid, String name, String implementationName) {
    ObjectID known = ObjectID.getObjectID(oid);
    algorithm = known.getName().equals(oid) ? new ObjectID(oid, name) : known;
    if (implementationName != null) {
      synchronized (implNames) {
        implNames.put(oid, implementationName);
      }
    }
  }

  public ObjectID getAlgorithm() { return algorithm; }

  public ASN1Object getParameter() { return parameter; }

  public void setParameter(ASN1Object parameter) { this.parameter = parameter; }

  public String getName() { return algorithm.getName(); }

  /** The registered JCA name as given (it may carry a key algorithm after "Wrap"). */
  public String getRawImplementationName() {
    synchronized (implNames) {
      String n = implNames.get(algorithm.getID());
      return n != null ? n : algorithm.getName();
    }
  }

  /** The JCA name for the engines (anything after "Wrap" dropped). */
  public String getImplementationName() throws NoSuchAlgorithmException {
    String n = getRawImplementationName();
    int w = n.indexOf("Wrap");
    return w > 0 ? n.substring(0, w + 4) : n;
  }

  /** Name for the key engines: the cipher without mode, or the key part of "XwithY". */
  private String keyName() {
    String n = getRawImplementationName();
    int w = n.indexOf("Wrap");
    if (w > 0 && w + 4 < n.length()) {
      return n.substring(w + 4);
    }
    int slash = n.indexOf('/');
    if (slash > 0) {
      n = n.substring(0, slash);
    }
    int with = n.indexOf("with");
    return with > 0 ? n.substring(with + 4) : n;
  }

  /** The toolkit's own AlgorithmID with the same OID and parameters. */
  public com.solrator.toolkit.asn1.structures.AlgorithmID toEntrustAlgorithmID() {
    return new com.solrator.toolkit.asn1.structures.AlgorithmID(algorithm, parameter);
  }

  public void encodeAbsentParametersAsNull(boolean absentAsNull) { this.absentAsNull = absentAsNull; }

  public ASN1Object toASN1Object() { return toASN1Object(absentAsNull); }

  public ASN1Object toASN1Object(boolean absentAsNull) {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(algorithm);
    if (parameter != null) {
      seq.addComponent(parameter);
    } else if (absentAsNull) {
      seq.addComponent(new NULL());
    }
    return seq;
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() < 1 || obj.countComponents() > 2
        || !(obj.getComponentAt(0) instanceof ObjectID)) {
      throw new CodingException("AlgorithmIdentifier must be SEQUENCE { OBJECT IDENTIFIER, ANY OPTIONAL }");
    }
    algorithm = (ObjectID) obj.getComponentAt(0);
    parameter = obj.countComponents() == 2 ? obj.getComponentAt(1) : null;
    absentAsNull = parameter != null;
  }

  public AlgorithmParameters getAlgorithmParameters() throws NoSuchAlgorithmException {
    return getAlgorithmParameters(keyName(), null);
  }

  /** The parameters as JCA parameters of the given algorithm; null if there are none. */
  public AlgorithmParameters getAlgorithmParameters(String paramAlg, String provider) throws NoSuchAlgorithmException {
    if (parameter == null || parameter.isA(ASN.NULL)) {
      return null;
    }
    try {
      AlgorithmParameters p = provider != null ? AlgorithmParameters.getInstance(paramAlg, provider)
          : (AlgorithmParameters) get(k -> AlgorithmParameters.getInstance(paramAlg),
              k -> AlgorithmParameters.getInstance(paramAlg, BC));
      p.init(DerCoder.encode(parameter));
      return p;
    } catch (GeneralSecurityException | IOException e) {
      throw new NoSuchAlgorithmException("Cannot read parameters of " + getName() + ": " + e.getMessage(), e);
    }
  }

  public void setAlgorithmParameters(AlgorithmParameters params) {
    try {
      parameter = DerCoder.decode(params.getEncoded());
    } catch (IOException | CodingException e) {
      throw new IllegalArgumentException("Cannot encode parameters: " + e.getMessage(), e);
    }
  }

  private interface Factory {
    Object get(Provider p) throws GeneralSecurityException;
  }

  /** Tries the installed providers, then BouncyCastle. */
  private Object get(Factory installed, Factory fallback) throws NoSuchAlgorithmException {
    try {
      return installed.get(null);
    } catch (GeneralSecurityException e) {
      try {
        // When no installed provider has the algorithm, this stub tries BouncyCastle and reports
        // the first failure only if that also fails; the IAIK class itself has no BouncyCastle
        // fallback.
        return fallback.get(BC);
      } catch (GeneralSecurityException e2) {
        throw new NoSuchAlgorithmException("No implementation for " + getName() + ": " + e.getMessage(), e);
      }
    }
  }

  private Object get(String provider, Factory factory) throws NoSuchAlgorithmException {
    Provider p = java.security.Security.getProvider(provider);
    if (p == null) {
      throw new NoSuchAlgorithmException("Provider " + provider + " is not installed");
    }
    try {
      return factory.get(p);
    } catch (GeneralSecurityException e) {
      throw new NoSuchAlgorithmException("No implementation for " + getName() + " in " + provider, e);
    }
  }

  public MessageDigest getMessageDigestInstance() throws NoSuchAlgorithmException {
    String n = getImplementationName();
    return (MessageDigest) get(p -> MessageDigest.getInstance(n), p -> MessageDigest.getInstance(n, p));
  }

  public MessageDigest getMessageDigestInstance(String provider) throws NoSuchAlgorithmException {
    return (MessageDigest) get(provider, p -> MessageDigest.getInstance(getImplementationName(), p));
  }

  public Cipher getCipherInstance() throws NoSuchAlgorithmException {
    String n = getImplementationName();
    return (Cipher) get(p -> Cipher.getInstance(n), p -> Cipher.getInstance(n, p));
  }

  public Cipher getCipherInstance(String provider) throws NoSuchAlgorithmException {
    return (Cipher) get(provider, p -> Cipher.getInstance(getImplementationName(), p));
  }

  public Signature getSignatureInstance() throws NoSuchAlgorithmException {
    String n = getImplementationName();
    return (Signature) get(p -> Signature.getInstance(n), p -> Signature.getInstance(n, p));
  }

  public Signature getSignatureInstance(String provider) throws NoSuchAlgorithmException {
    return (Signature) get(provider, p -> Signature.getInstance(getImplementationName(), p));
  }

  public KeyAgreement getKeyAgreementInstance() throws NoSuchAlgorithmException {
    String n = getImplementationName();
    return (KeyAgreement) get(p -> KeyAgreement.getInstance(n), p -> KeyAgreement.getInstance(n, p));
  }

  public KeyAgreement getKeyAgreementInstance(String provider) throws NoSuchAlgorithmException {
    return (KeyAgreement) get(provider, p -> KeyAgreement.getInstance(getImplementationName(), p));
  }

  public KeyFactory getKeyFactoryInstance() throws NoSuchAlgorithmException {
    String n = keyName();
    return (KeyFactory) get(p -> KeyFactory.getInstance(n), p -> KeyFactory.getInstance(n, p));
  }

  public KeyFactory getKeyFactoryInstance(String provider) throws NoSuchAlgorithmException {
    return (KeyFactory) get(provider, p -> KeyFactory.getInstance(keyName(), p));
  }

  public SecretKeyFactory getSecretKeyFactoryInstance() throws NoSuchAlgorithmException {
    String n = keyName();
    return (SecretKeyFactory) get(p -> SecretKeyFactory.getInstance(n), p -> SecretKeyFactory.getInstance(n, p));
  }

  public SecretKeyFactory getSecretKeyFactoryInstance(String provider) throws NoSuchAlgorithmException {
    return (SecretKeyFactory) get(provider, p -> SecretKeyFactory.getInstance(keyName(), p));
  }

  public KeyGenerator getKeyGeneratorInstance() throws NoSuchAlgorithmException {
    String n = keyName();
    return (KeyGenerator) get(p -> KeyGenerator.getInstance(n), p -> KeyGenerator.getInstance(n, p));
  }

  public KeyGenerator getKeyGeneratorInstance(String provider) throws NoSuchAlgorithmException {
    return (KeyGenerator) get(provider, p -> KeyGenerator.getInstance(keyName(), p));
  }

  public KeyPairGenerator getKeyPairGeneratorInstance() throws NoSuchAlgorithmException {
    String n = keyName();
    return (KeyPairGenerator) get(p -> KeyPairGenerator.getInstance(n), p -> KeyPairGenerator.getInstance(n, p));
  }

  public KeyPairGenerator getKeyPairGeneratorInstance(String provider) throws NoSuchAlgorithmException {
    return (KeyPairGenerator) get(provider, p -> KeyPairGenerator.getInstance(keyName(), p));
  }

  public Object clone() {
    try {
      AlgorithmID c = (AlgorithmID) super.clone();
      if (parameter != null) {
        c.parameter = DerCoder.decode(DerCoder.encode(parameter));
      }
      return c;
    } catch (CloneNotSupportedException | CodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Same algorithm OID; the parameters are not compared. */
  public boolean equals(Object o) {
    return o instanceof AlgorithmID && algorithm.equals(((AlgorithmID) o).algorithm);
  }

  public int hashCode() { return algorithm.hashCode(); }

  public String toString() { return getName(); }

  private static final String AES = "2.16.840.1.101.3.4.1.", HASH = "2.16.840.1.101.3.4.2.",
      PKCS1 = "1.2.840.113549.1.1.", SMIME_ALG = "1.2.840.113549.1.9.16.3.", X962 = "1.2.840.10045.4.";

  public static final AlgorithmID md2 = new AlgorithmID("1.2.840.113549.2.2", "md2", "MD2");
  public static final AlgorithmID md5 = new AlgorithmID("1.2.840.113549.2.5", "md5", "MD5");
  public static final AlgorithmID sha1 = new AlgorithmID("1.3.14.3.2.26", "sha1", "SHA");
  public static final AlgorithmID sha = sha1;
  public static final AlgorithmID sha224 = new AlgorithmID(HASH + "4", "sha224", "SHA224");
  public static final AlgorithmID sha256 = new AlgorithmID(HASH + "1", "sha256", "SHA256");
  public static final AlgorithmID sha384 = new AlgorithmID(HASH + "2", "sha384", "SHA384");
  public static final AlgorithmID sha512 = new AlgorithmID(HASH + "3", "sha512", "SHA512");
  public static final AlgorithmID mgf1 = new AlgorithmID(PKCS1 + "8", "mgf1", "MGF1");

  public static final AlgorithmID rsaEncryption = new AlgorithmID(PKCS1 + "1", "rsaEncryption", "RSA");
  public static final AlgorithmID rsaESOAEP = new AlgorithmID(PKCS1 + "7", "rsaES-OAEP", "RSA/ECB/OAEPPadding");
  public static final AlgorithmID dsa = new AlgorithmID("1.3.14.3.2.12", "dsa", "SHA1withDSA");
  public static final AlgorithmID dsaWithSHA1 = new AlgorithmID("1.3.14.3.2.27", "dsaWithSHA1", "SHA1withDSA");
  public static final AlgorithmID dsaX957 = new AlgorithmID("1.2.840.10040.4.1", "DSA", "SHA1withDSA");
  public static final AlgorithmID dsa_With_SHA1 = new AlgorithmID("1.2.840.10040.4.3", "dsa-with-SHA1", "SHA1withDSA");
  public static final AlgorithmID dsa_with_Sha224 = new AlgorithmID("2.16.840.1.101.3.4.3.1", "dsa-with-SHA224", "SHA224withDSA");
  public static final AlgorithmID dsa_with_Sha256 = new AlgorithmID("2.16.840.1.101.3.4.3.2", "dsa-with-SHA256", "SHA256withDSA");
  public static final AlgorithmID ecdsaWithSHA1 = new AlgorithmID(X962 + "1", "ecdsa-with-SHA1", "SHA1withECDSA");
  public static final AlgorithmID ecdsa_with_Specified = new AlgorithmID(X962 + "3", "ecdsa-with-Specified", "SHA1withECDSA");
  public static final AlgorithmID ecdsa_with_Sha224 = new AlgorithmID(X962 + "3.1", "ecdsa-with-SHA224", "SHA224withECDSA");
  public static final AlgorithmID ecdsa_with_Sha256 = new AlgorithmID(X962 + "3.2", "ecdsa-with-SHA256", "SHA256withECDSA");
  public static final AlgorithmID ecdsa_with_Sha384 = new AlgorithmID(X962 + "3.3", "ecdsa-with-SHA384", "SHA384withECDSA");
  public static final AlgorithmID ecdsa_with_Sha512 = new AlgorithmID(X962 + "3.4", "ecdsa-with-SHA512", "SHA512withECDSA");
  public static final AlgorithmID esdhKeyAgreement = new AlgorithmID(SMIME_ALG + "5", "ESDH", "ESDH");
  /** The ESDH public key (X9.42 dhpublicnumber), as CMS key agreement sends the originator key (RFC 3370). */
  public static final AlgorithmID esdh = new AlgorithmID("1.2.840.10046.2.1", "dhpublicnumber", "ESDH");
  public static final AlgorithmID dhSinglePass_stdDH_sha1kdf_scheme =
      new AlgorithmID("1.3.133.16.840.63.0.2", "dhSinglePass-stdDH-sha1kdf-scheme", "ECDHwithSHA1KDF");
  public static final AlgorithmID dhSinglePass_cofactorDH_sha1kdf_scheme =
      new AlgorithmID("1.3.133.16.840.63.0.3", "dhSinglePass-cofactorDH-sha1kdf-scheme", "ECCDHwithSHA1KDF");

  public static final AlgorithmID des_CBC = new AlgorithmID("1.3.14.3.2.7", "DES-CBC", "DES/CBC/PKCS5Padding");
  public static final AlgorithmID des_EDE3_CBC = new AlgorithmID("1.2.840.113549.3.7", "DES-EDE3-CBC", "DESede/CBC/PKCS5Padding");
  public static final AlgorithmID rc2_CBC = new AlgorithmID("1.2.840.113549.3.2", "RC2-CBC", "RC2/CBC/PKCS5Padding");
  public static final AlgorithmID idea_CBC = new AlgorithmID("1.3.6.1.4.1.188.7.1.1.2", "IDEA-CBC", "IDEA/CBC/PKCS5Padding");
  public static final AlgorithmID cast5_CBC = new AlgorithmID("1.2.840.113533.7.66.10", "CAST5-CBC", "CAST5/CBC/PKCS5Padding");
  public static final AlgorithmID aes_128_ECB = new AlgorithmID(AES + "1", "AES128-ECB", "AES/ECB/PKCS5Padding");
  public static final AlgorithmID aes_128_CBC = new AlgorithmID(AES + "2", "AES128-CBC", "AES/CBC/PKCS5Padding");
  public static final AlgorithmID aes_128_wrap = new AlgorithmID(AES + "5", "AES128-wrap", "AESWrapAES");
  public static final AlgorithmID aes_128_GCM = new AlgorithmID(AES + "6", "AES128-GCM", "AES/GCM/NoPadding");
  public static final AlgorithmID aes_192_ECB = new AlgorithmID(AES + "21", "AES192-ECB", "AES/ECB/PKCS5Padding");
  public static final AlgorithmID aes_192_CBC = new AlgorithmID(AES + "22", "AES192-CBC", "AES/CBC/PKCS5Padding");
  public static final AlgorithmID aes_192_wrap = new AlgorithmID(AES + "25", "AES192-wrap", "AESWrapAES");
  public static final AlgorithmID aes_192_GCM = new AlgorithmID(AES + "26", "AES192-GCM", "AES/GCM/NoPadding");
  public static final AlgorithmID aes_256_ECB = new AlgorithmID(AES + "41", "AES256-ECB", "AES/ECB/PKCS5Padding");
  public static final AlgorithmID aes_256_CBC = new AlgorithmID(AES + "42", "AES256-CBC", "AES/CBC/PKCS5Padding");
  public static final AlgorithmID aes_256_wrap = new AlgorithmID(AES + "45", "AES256-wrap", "AESWrapAES");
  public static final AlgorithmID aes_256_GCM = new AlgorithmID(AES + "46", "AES256-GCM", "AES/GCM/NoPadding");
  public static final AlgorithmID cms_3DES_wrap = new AlgorithmID(SMIME_ALG + "6", "CMS3DESwrap", "DESedeWrapDESede");
  public static final AlgorithmID cms_rc2_wrap = new AlgorithmID(SMIME_ALG + "7", "CMSRC2wrap", "RC2WrapRC2");
  public static final AlgorithmID cms_cast5_wrap = new AlgorithmID("1.2.840.113533.7.66.15", "CMSCAST128wrap", "CAST5WrapCAST5");
  public static final AlgorithmID cms_idea_wrap = new AlgorithmID("1.3.6.1.4.1.188.7.1.1.6", "CMSIDEAwrap", "IDEAWrapIDEA");

  public static final AlgorithmID pbeWithMD5AndDES_CBC =
      new AlgorithmID("1.2.840.113549.1.5.3", "pbeWithMD5AndDES-CBC", "PBEWithMD5AndDES");
  public static final AlgorithmID pbkdf2 = new AlgorithmID("1.2.840.113549.1.5.12", "PBKDF2", "PBKDF2WithHmacSHA1");
  public static final AlgorithmID pbeWithSHAAnd3_KeyTripleDES_CBC =
      new AlgorithmID("1.2.840.113549.1.12.1.3", "pbeWithSHAAnd3-KeyTripleDES-CBC", "PBEWithSHAAnd3-KeyTripleDES-CBC");
  public static final AlgorithmID pbeWithSHAAnd40BitRC2_CBC =
      new AlgorithmID("1.2.840.113549.1.12.1.6", "pbeWithSHAAnd40BitRC2-CBC", "PBEWithSHAAnd40BitRC2-CBC");
}
