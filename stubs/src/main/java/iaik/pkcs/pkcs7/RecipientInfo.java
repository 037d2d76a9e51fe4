// Stand-in for the third-party PKCS#7 library: RecipientInfo ::= SEQUENCE { version 0,
// issuerAndSerialNumber, keyEncryptionAlgorithm, encryptedKey OCTET STRING }; the content key is
// encrypted with the recipient's RSA key (PKCS#1 v1.5 or OAEP).
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class RecipientInfo implements ASN1Type {
  private int version;
  private IssuerAndSerialNumber issuerAndSerialNumber;
  private AlgorithmID keyEncryptionAlgorithm;
  private byte[] encryptedKey;
  private PublicKey publicKey;

  /** A recipient whose content key is encrypted with RSA (rsaEncryption or rsaES-OAEP) for the certificate. */
  public RecipientInfo(X509Certificate cert, AlgorithmID keyEncryptionAlgorithm) throws NoSuchAlgorithmException {
    ObjectID a = keyEncryptionAlgorithm.getAlgorithm();
    if (!a.equals(AlgorithmID.rsaEncryption.getAlgorithm()) && !a.equals(AlgorithmID.rsaESOAEP.getAlgorithm())) {
      throw new NoSuchAlgorithmException("Unsupported key encryption algorithm " + keyEncryptionAlgorithm.getName());
    }
    issuerAndSerialNumber = new IssuerAndSerialNumber(cert);
    this.keyEncryptionAlgorithm = (AlgorithmID) keyEncryptionAlgorithm.clone();
    publicKey = cert.getPublicKey();
  }

  public RecipientInfo(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    version = ((BigInteger) obj.getComponentAt(0).getValue()).intValue();
    issuerAndSerialNumber = new IssuerAndSerialNumber(obj.getComponentAt(1));
    keyEncryptionAlgorithm = new AlgorithmID(obj.getComponentAt(2));
    encryptedKey = (byte[]) obj.getComponentAt(3).getValue();
  }

  public ASN1Object toASN1Object() throws CodingException {
    if (encryptedKey == null) {
      throw new CodingException("Content key not encrypted yet");
    }
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(version));
    seq.addComponent(issuerAndSerialNumber.toASN1Object());
    seq.addComponent(keyEncryptionAlgorithm.toASN1Object(true));
    seq.addComponent(new OCTET_STRING(encryptedKey));
    return seq;
  }

  public void encryptKey(SecretKey key) throws PKCSException {
    try {
      encryptedKey = Signing.rsaCipher(keyEncryptionAlgorithm, Cipher.ENCRYPT_MODE, publicKey).doFinal(key.getEncoded());
    } catch (GeneralSecurityException e) {
      throw new PKCSException("Cannot encrypt the content key: " + e.getMessage(), e);
    }
  }

  public SecretKey decryptKey(PrivateKey key) throws PKCSException, InvalidKeyException {
    try {
      return new SecretKeySpec(Signing.rsaCipher(keyEncryptionAlgorithm, Cipher.DECRYPT_MODE, key).doFinal(encryptedKey), "RAW");
    } catch (InvalidKeyException e) {
      throw e;
    } catch (GeneralSecurityException e) {
      throw new PKCSException("Cannot decrypt the content key: " + e.getMessage(), e);
    }
  }

  public IssuerAndSerialNumber getIssuerAndSerialNumber() {
    return issuerAndSerialNumber;
  }

  public byte[] getEncryptedKey() {
    return encryptedKey;
  }

  public String toString() {
    return "Version: " + version + "\n" + issuerAndSerialNumber + "\nkeyEncryptionAlgorithm: " + keyEncryptionAlgorithm + "\n";
  }
}
