package iaik.security.smime;

import com.solrator.toolkit.KeyAndCertificateSource;
import com.solrator.toolkit.PKCS7Util;
import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.NotARecipientException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.EncryptedContentInfoStream;
import iaik.pkcs.pkcs7.EnvelopedDataStream;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.utils.InternalErrorException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * Encrypted S/MIME message. This is an extension to <CODE>EnvelopedDataStream</CODE>
 * to handle with S/MIME style encodings.<P>
 * In fact, this is no more than a simple wrapper around
 * <CODE>iaik.pkcs.pkcs7.EnvelopedDataStream</CODE>.
 */
public class SMimeEncrypted extends EnvelopedDataStream {

  private static Object lock = new Object();

  private SecureRandom random;

  /**
   * Creates a <CODE>SMimeEncrypted</CODE> from the given data.
   * The data is encrypted with a symmetric key, which is
   * initialized with random key material.
   *
   * @param data the data to encrypt
   * @param encryption_algorithm encryption algorithm
   * @param key_size key size in bits
   *
   * @exception NoSuchAlgorithmException if no provider for the requested
   * encryption algorithm could be found.
   */
  public SMimeEncrypted(byte[] data, AlgorithmID encryption_algorithm,
                        int key_size) throws NoSuchAlgorithmException
  {
    this(new ByteArrayInputStream(data), encryption_algorithm, key_size);
  }

  /**
   * Creates a <CODE>SMimeEncrypted</CODE> from the data from the given
   * <CODE>InputStream</CODE>.
   * The content of the stream is encrypted with a symmetric key, which is
   * initialized with random key material.
   *
   * @param input the data to encrypt
   * @param encryption_algorithm encryption algorithm
   * @param key_size key size in bits
   *
   * @exception NoSuchAlgorithmException if no provider for the requested
   * encryption algorithm could be found.
   */
  public SMimeEncrypted(InputStream input, AlgorithmID encryption_algorithm,
                                               int key_size) throws NoSuchAlgorithmException
  {
    encrypted_content_info = new EncryptedContentInfoStream(
                                                            ObjectID.pkcs7_data, input);
    setupEncryption(encryption_algorithm, key_size);
  }

  /**
   * Creates a <CODE>SMimeEncrypted</CODE> from the given
   * <CODE>InputStream</CODE>.
   *
   * @param in the stream to read from
   * @exception IOException
   */
  public SMimeEncrypted(InputStream in) throws IOException {
    decode(in);
  }

  /**
   * Read an <CODE>SMimeEncrypted</CODE> from an <CODE>InputStream</CODE>.
   *
   * @param in the stream to read from
   * @exception IOException
   */
  public void decode(InputStream in) throws IOException {
    DerInputStream din;

    if (in instanceof DerInputStream) {
      din = (DerInputStream)in;
    } else {
      din = new DerInputStream(in);
    }

    din = din.readSequence();

    // check content type
    ObjectID oid = din.readObjectID();

    if (!oid.equals(ObjectID.pkcs7_envelopedData)) {
      throw new IOException("Content type not EnvelopedData!");
    }

    // read EXPLICIT tagged data
    din = din.readContextSpecific();

    try {
      super.decode(din);

    } catch (PKCSParsingException ex) {
      throw new IOException("Error parsing enveloped data!");
    }
  }

  /**
   * Get the index of the <CODE>RecipientInfo</CODE> corresponding with the
   * specified certificate.
   *
   * @param cert the certificate
   *
   * @return the index of the corresponding <CODE>RecipientInfo</CODE>, or
   * -1, if the certificate is not used for encryption
   */
  public int getRecipientInfoIndex(X509Certificate cert) {
    int i = -1;
    Enumeration e = recipient_infos.elements();
    while (e.hasMoreElements()) {
      i++;
      IssuerAndSerialNumber issuerAndSerialNuber = ((RecipientInfo)
                                                    e.nextElement()).getIssuerAndSerialNumber();
      if (issuerAndSerialNuber != null) {
        if (issuerAndSerialNuber.isIssuerOf(cert)) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Decrypt the symmetric key using the specified private key.
   * This method must be called prior to decrypting the encrypted data.
   *
   * @param private_key the key to decrypt the symmetric key
   * @param recipient_info_index the index of the RecipientInfo to be used
   *
   * @return the length of the symmetric key in bits
   *
   * @exception SMimeException if the key could not be decrypted
   * @exception InvalidKeyException if the key is invalid
   */
  public int decryptSymmetricKey(PrivateKey private_key,
                                 int recipient_info_index) throws SMimeException,
                                                                  InvalidKeyException
  {
    RecipientInfo info;
    SecretKey symmetric_key;
    int symmetric_key_size;
    AlgorithmParameterSpec param = null;
    AlgorithmID alg;

    try {
      info = (RecipientInfo)recipient_infos.elementAt(recipient_info_index);
      symmetric_key = info.decryptKey(private_key);
      alg = encrypted_content_info.getContentEncryptionAlgorithm();

      if (alg.equals(AlgorithmID.rc2_CBC)) {
        // get bitkey and sizes
        symmetric_key_size = symmetric_key.getEncoded().length * 8;
        int rc2_key_bits = 32;

        // parse the S/MIME RC2 parameters
        ASN1Object algParameters = alg.getParameter();
        try {
          // get parameters
          BigInteger bi = (BigInteger)algParameters.getComponentAt(0).getValue();
          int rc2ParameterVersion = bi.intValue();
          switch (rc2ParameterVersion) {
            case 58 :
              rc2_key_bits = 128;
              break;
            case 120 :
              rc2_key_bits = 64;
              break;
            case 160 :
              rc2_key_bits = 40;
              break;
            default :
              throw new SMimeException("Invalid rc2ParameterVersion " +
                                       rc2ParameterVersion + " for S/Mime!");
          }

          param = new RC2ParameterSpec(rc2_key_bits,
                                       (byte[])algParameters.getComponentAt(1).getValue());

        } catch (CodingException ex) {
          throw new SMimeException("Unable to parse algorithm parameters!");
        }
      }

      else if (alg.equals(AlgorithmID.des_EDE3_CBC)) {
        symmetric_key_size = 168;
        ASN1Object algParameters = alg.getParameter();

        param = new IvParameterSpec((byte[])algParameters.getValue());
      }

      else if (alg.equals(AlgorithmID.des_CBC)) {
        symmetric_key_size = 56;
        ASN1Object algParameters = alg.getParameter();
        param = new IvParameterSpec((byte[])algParameters.getValue());
      }

      else {
        throw new SMimeException("Unknown encryption algorithm: " +
                                 alg.getName());
      }

      encrypted_content_info.setupCipher(symmetric_key, param);

    } catch (InvalidKeyException ex) {
      throw ex;

    } catch (Exception ex) {
      throw new SMimeException("Unable to decrypt symmetric key.");
    }

    return symmetric_key_size;
  }

  /**
   * Decrypt the symmetric key using the specified user.
   * This method must be called prior to decrypting the encrypted data.
   *
   * @param user The current user
   *
   * @exception NotARecipientException if the user is not a recipient for this envelope
   * @exception UserNotLoggedInException if the user is not logged in
   * @exception SMimeException if the key could not be decrypted
   */
  public void decryptSymmetricKey(User user)
      throws UserNotLoggedInException, NotARecipientException, SMimeException {
    Object[] decryptionKey = com.solrator.toolkit.PKCS7Util.
        getRecipientDecryptionKey(user, getRecipientInfos());

    try {
      decryptSymmetricKey( (PrivateKey) decryptionKey[0],
                          ( (Integer) decryptionKey[1]).intValue());
    }
    catch (InvalidKeyException ex) {
      // should never happen; once we've located the key, it should always be valid...
      throw new RuntimeException("Logic error: This should never happen; " +
                                 "once the key has been located, it should always be valid");
    }
  }

  /**
   * Decrypt the symmetric key using the specified key and certificate source.
   * This method must be called prior to decrypting the encrypted data.
   *
   * @param keyAndCertSrc The KeyAndCertificateSource
   *
   * @exception NotARecipientException if none of the certificates is a recipient for
   * this envelope, or if the decryption key can't be found
   * @exception SMimeException if the key could not be decrypted
   */
  public void decryptSymmetricKey(KeyAndCertificateSource keyAndCertSrc) throws
      NotARecipientException, SMimeException {
    Object[] decryptionKey = com.solrator.toolkit.PKCS7Util.
        getRecipientDecryptionKey(keyAndCertSrc, getRecipientInfos());

    try {
      decryptSymmetricKey( (PrivateKey) decryptionKey[0],
                          ( (Integer) decryptionKey[1]).intValue());
    }
    catch (InvalidKeyException ex) {
      // should never happen; once we've located the key, it should always be valid...
      throw new RuntimeException("Logic error: This should never happen; " +
                                 "once the key has been located, it should always be valid");
    }
  }

  /**
   * Add a recipient.
   *
   * @param certificate the recipient's certificate
   * @param key_encrytion_algorithm the algorithm to be used for
   * the symmetric key encryption
   *
   * @exception NoSuchAlgorithmException if the algorithm is unknown
   * @exception SMimeException if the symmetric key could not be encrypted
   */
  public void addRecipient(X509Certificate certificate,
                           AlgorithmID key_encrytion_algorithm) throws
      SMimeException, NoSuchAlgorithmException {
    RecipientInfo info = new RecipientInfo(certificate,
                                           key_encrytion_algorithm);
    try {
      info.encryptKey(symmetric_key);
    } catch (PKCSException ex) {
      throw new SMimeException("Error encrypting symmetric key!");
    }

    addRecipientInfo(info);
  }

  /**
   * Setup algorithms and parameters used for encryption.
   * Must be called before adding any recipients!
   *
   * @param encryption_algorithm content encryption algorithm
   * @param key_size key size in bits
   *
   * @exception NoSuchAlgorithmException if no provider for the requested
   * algorithm could be found.
   */
  private void setupEncryption(AlgorithmID encryption_algorithm, int key_size)
      throws NoSuchAlgorithmException {
    int symmetric_key_size = key_size;
    int rc2_key_bits = 58;

    // setup secure random sources
    if (random == null) {
      random = Entrust.getDefaultSecureRandomInstance();
    }

    String algorithm = encryption_algorithm.getImplementationName();
    algorithm = algorithm.substring(0, algorithm.indexOf('/')); // strip mode and padding

    // get keygenerator
    KeyGenerator keygen = SecureUtils.getKeyGenerator(algorithm);

    if (encryption_algorithm.equals(AlgorithmID.rc2_CBC)) {
      switch (symmetric_key_size) {
        case 40 :
          rc2_key_bits = 160;
          break;
        case 64 :
          rc2_key_bits = 120;
          break;
        default :
          rc2_key_bits = 58;
          symmetric_key_size = 128;
          break;
      }
    }

    // init keygenerator and generate key
    keygen.init(symmetric_key_size);
    symmetric_key = keygen.generateKey();

    // generate random IV
    byte[] iv_bytes = new byte[8];
    random.nextBytes(iv_bytes);

    synchronized (lock) {
      // setup parameters (S/Mime style)
      AlgorithmParameterSpec aps;
      if (encryption_algorithm.equals(AlgorithmID.rc2_CBC)) {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(new INTEGER(rc2_key_bits));
        seq.addComponent(new iaik.asn1.OCTET_STRING(iv_bytes));
        encryption_algorithm.setParameter(seq);

        aps = new RC2ParameterSpec(symmetric_key_size, iv_bytes);
      }

      else if (encryption_algorithm.equals(AlgorithmID.des_EDE3_CBC) ||
               encryption_algorithm.equals(AlgorithmID.des_CBC)) {
        encryption_algorithm.setParameter(new iaik.asn1.OCTET_STRING(
            iv_bytes));

        aps = new IvParameterSpec(iv_bytes);
      }

      else {
        throw new NoSuchAlgorithmException(
            "No implementation for: " + encryption_algorithm.getName());
      }

      // set algorithm parameters
      try {
        encrypted_content_info.setupCipher(encryption_algorithm,
                                           symmetric_key, aps);
      } catch (InvalidKeyException ex) {
        throw new InternalErrorException(ex);
      } catch (InvalidAlgorithmParameterException ex) {
        throw new InternalErrorException(ex);
      }
    }
  }

  /**
   * Get the content encryption algorithm.
   *
   * @return the content encryption algorithm
   */
  public AlgorithmID getEncryptionAlgorithm() {
    return encrypted_content_info.getContentEncryptionAlgorithm();
  }

  /**
   * Get a DER encoded array of the content info object.
   *
   * @return a DER encoded array of the content info
   *
   * @exception SMimeException if the content info could not be created
   */
  public byte[] toByteArray() throws SMimeException {
    try {
      return DerCoder.encode(new ContentInfoStream(this).toASN1Object());
    } catch (PKCSException ex) {
      throw new SMimeException(ex.toString());
    }
  }

  /**
   * Get the content info in ASN.1 structure for DER encoding.
   *
   * @return the content info object in ASN.1
   *
   * @exception PKCSException
   */
  public ASN1Object toASN1Object() throws PKCSException {
    if (block_size < 0) {
      block_size = 2048;
    }
    return toASN1Object(block_size);
  }

  /**
   * Write the encrypted message as an encoded byte stream into an
   * <CODE>OutputStream</CODE>.
   *
   * @param out the <CODE>OutputStream</CODE> to write this mail into.
   *
   * @exception IOException
   */
  public void writeTo(OutputStream out) throws IOException {
    writeTo(out, 2048);
  }

  /**
   * Write the encrypted message as an encoded byte stream into an
   * <CODE>OutputStream</CODE>.
   *
   * @param out the <CODE>OutputStream</CODE> to write this mail into
   * @param block_size the size of a block used for encoding.
   *
   * @exception IOException
   */
  public void writeTo(OutputStream out, int block_size) throws IOException {
    this.block_size = block_size;
    try {
      DerCoder.encodeTo(new ContentInfoStream(this).toASN1Object(), out);
    } catch (PKCSException ex) {
      throw new IOException(ex.toString());
    }
  }

}
