package iaik.security.rsa;

import com.solrator.toolkit.security.fips.SecurityEngine;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.NULL;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.Cipher;

/**
 * RSASignature Class (abstract).<br>
 * This class represents an encrypted RSA signature using PKCS \#1 v.1.5.<br>
 *
 */
public abstract class RSASignature extends java.security.Signature {

    /**
     * Subclasses assign this after calling super, so it may be null between the two steps.
     */
    protected MessageDigest hash = null;
    private  AlgorithmID algorithmId = null;
    private  Cipher cipher;

    /**
     * Constructs a RSA signature
     */
    protected RSASignature(AlgorithmID algorithmId, MessageDigest hash) {
        // The signature name is the digest name followed by "withRSA".
        super(algorithmId.getName() + "withRSA");
        this.algorithmId = algorithmId;
        this.hash = hash;
    }

    /**
     * Initialize this object for verification.
     * @param   publicKey   The public key to use for the verification.
     * @exception InvalidKeyException If the key is invalid.
     */
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
      try {
        // Verification applies the public key to recover the padded DigestInfo, and the cipher
        // removes the PKCS#1 padding.
        cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "Entrust");
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
      } catch (InvalidKeyException e) {
        // Key errors pass through unchanged. Provider or transformation lookup failures become
        // InvalidKeyException, the only checked exception this method may throw.
        throw e;
      } catch (Exception e) {
        throw new InvalidKeyException("InitVerify error: " + e.toString());
      }
    }

    /**
     * Initialize this object for signing.
     * @param   privateKey   The private key to use for the signing.
     * @exception InvalidKeyException If the key is invalid.
     */
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
      try {
        cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "Entrust");
        cipher.init(Cipher.ENCRYPT_MODE, privateKey);
      } catch (InvalidKeyException e) {
        throw e;
      } catch (Exception e) {
        throw new InvalidKeyException("InitSign error: " + e.toString());
      }
    }

    /**
     * Generate the digital signature based on the current data.
     * @return The signature as a byte array.
     * @exception SignatureException If the signature cannot be generated.
     */
    protected byte[] engineSign()
        throws SignatureException {
        byte[] dataHash, dataToEncrypt;
        SecurityEngine.assertCryptoOperationsAllowed();
        // digest() also resets the hash, so the next signature starts from empty data.
        dataHash = hash.digest();

        // DigestInfo is SEQUENCE { AlgorithmIdentifier, OCTET STRING digest }. It is signed in
        // place of the bare hash.
        SEQUENCE digestInfo = new SEQUENCE();
        digestInfo.addComponent( algorithmId.toASN1Object() );
        digestInfo.addComponent( new OCTET_STRING(dataHash) );
        dataToEncrypt       = null;

        try {
            // The DigestInfo is DER-encoded before the cipher pads it and applies the private key.
            dataToEncrypt = new iaik.asn1.ASN1(digestInfo).toByteArray();
            return cipher.doFinal(dataToEncrypt);
        }
        catch (Exception e) {
            throw new SignatureException("Signing error: " + e.toString());
        }
    }

    /**
     * Verify the signature.
     * @param   signature	The signature bits.
     * @return true if signature verified, false otherwise.
     * @exception SignatureException If the signature cannot be verified.
     */
    protected boolean engineVerify(byte[] signature)
      throws SignatureException {
      byte[] dataHash = null;
      byte[] decryptedSignature = null;

      SecurityEngine.assertCryptoOperationsAllowed();
      // The digest is taken first, so the hash is reset even if decryption or decoding fails
      // below.
      dataHash = hash.digest();

      try {
        decryptedSignature = cipher.doFinal(signature);
      } catch (Exception e) {
        throw new SignatureException("Signature decryption error: " + e.toString());
      }
      try {
        // An empty recovered block is treated as a format error, not as a failed match.
        if (decryptedSignature == null || decryptedSignature.length == 0) {
          throw new CodingException("Cannot decode null data!");
        }

        // A reference to the stream is kept so leftover bytes after the DigestInfo can be
        // detected.
        ByteArrayInputStream in         = null;
        ASN1Object digestInfo;
        try {
          ByteArrayInputStream is  = new ByteArrayInputStream(decryptedSignature);
          in = is;
          digestInfo               = DerCoder.decode(is);
        } catch (IOException e) {
          throw new CodingException("Error reading ASN.1 datastructure: " +
                                                e.getMessage());
        }
        // Check for trailing cruft.
        if (in.available() > 0) {
          // Bad padding.
          return false;
        }

        // Component 0 must be the AlgorithmIdentifier and component 1 the digest OCTET STRING. Any
        // other shape ends in the generic catch as a format error.
        AlgorithmID algorithm = new AlgorithmID(digestInfo.getComponentAt(0));
        byte[] digestValue =
          (byte[])digestInfo.getComponentAt(1).getValue();
        // An algorithm mismatch throws rather than returning false.
        if (! algorithmId.equals(algorithm)) {
          throw new SignatureException("Signature AlgorithmID mismatch!");
        }
        // The digest parameters must be an explicit ASN.1 NULL. Absent parameters are rejected.
        if (! (algorithm.getParameter() instanceof NULL)) {
          throw new SignatureException("Signature digest algorithm parameters must be NULL");
        }

        return CryptoUtils.equalsBlock(dataHash, digestValue);
      }
      catch (SignatureException se) {
        throw se;
      }
      catch (Exception e) {
        throw new SignatureException("Signature ASN.1 format error: " +
                                     e.toString());
      }
    }

    /**
     * Update the signature (for the data bytes supplied).
     * @param   singleByte	data (1 byte).
     */
    protected void engineUpdate(byte singleByte) {
        // Every update checks that crypto operations are allowed, so feeding data can throw even
        // before signing.
        SecurityEngine.assertCryptoOperationsAllowed();
        hash.update(singleByte);
    }

    /**
     * Update the signature (for the data bytes supplied).
     * @param   bytesBuffer	data bytes supplied in a byte array buffer.
     * @param   offset		start index of the data to sign.
     * @param   length		length of the data to sign.
     */
    protected void engineUpdate(byte[] bytesBuffer, int offset, int length) {
        SecurityEngine.assertCryptoOperationsAllowed();
        hash.update(bytesBuffer, offset, length);
    }

    /**
     * Set the value of a parameter for this signature.
     * @param   param   The parameter name to set.
     * @param   value   The parameter value to use.
     * @exception InvalidParameterException If the parameter is invalid.
     */
    protected void engineSetParameter(String param, Object value)
        throws InvalidParameterException {
        // No parameters are supported, by name or otherwise.
        throw new InvalidParameterException("Method not supported!");
    }

    /**
     * Get the value of a parameter for this signature.
     * @param   param   The parameter name to get.
     * @exception InvalidParameterException If the parameter is invalid.
     */
    protected Object engineGetParameter(String param)
        throws InvalidParameterException
    {
        throw new InvalidParameterException("Method not supported!");
    }


}
