/*
 * Adapts the generic security provider base class to the IAIK provider, making sure that provider
 * is registered and overriding the crypto steps CMS needs where IAIK classes are used directly.
 * Signatures over signed attributes are computed by hashing first and delegating to the hash-based
 * methods. RSA key transport, ESDH key agreement with its domain-parameter check and key-pair
 * generation, and several PBE key types are handled here, while other algorithms fall back to the
 * superclass. Random numbers come from the default SecureRandom of the imported provider class.
 */
package iaik.cms;

import com.solrator.toolkit.security.provider.Entrust;

import iaik.asn1.structures.AlgorithmID;
import iaik.security.cipher.PBEKey;
import iaik.security.cipher.PBEKeyBMP;
import iaik.security.dh.DHKeyPairGenerator;
import iaik.security.dh.ESDHKEKParameterSpec;
import iaik.security.dh.ESDHKeyPairGenerator;
import iaik.security.dh.ESDHParameterSpec;
import iaik.security.dh.ESDHPrivateKey;
import iaik.security.dh.ESDHPublicKey;
import iaik.security.provider.IAIK;

import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;

public class IaikProvider extends SecurityProvider {
  private final static String providerName = "IAIK";
  private final static double requiredVersion = 2.9991;

  private double version;

    /**
     * Registers the IAIK provider only if no provider of that name exists yet, then looks it up
     * again; if it is still absent the message is printed and a RuntimeException aborts
     * construction. The provider version is kept in version.
     */
    public IaikProvider() {
        super(new String[] {"Entrust", "IAIK"});
        if (Security.getProvider(providerName) == null) {
            IAIK.addAsProvider(false);
        }

        Provider p = Security.getProvider(providerName);
        if (p == null) {
            String msg = "Could not add " + providerName +" provider!";
            System.err.println(msg);
            throw new RuntimeException(msg);
        }
        version = p.getVersion();

        if (version < 2.9989999999999997) {
        }
    }

    /**
     * Hashes the encoded signed attributes with the digest named by hashAid and signs that hash,
     * so the signature algorithm must accept a precomputed hash; the verify method below mirrors
     * this.
     */
    protected byte[] calculateSignatureFromSignedAttributes(AlgorithmID sigAid, AlgorithmID hashAid,
            PrivateKey key, byte[] signedAttrs) throws Exception {

        MessageDigest md = getMessageDigest(hashAid);
        byte[] hash = md.digest(signedAttrs);
        return calculateSignatureFromHash(sigAid, hashAid, key, hash);
    }

    protected boolean verifySignatureFromSignedAttributes(AlgorithmID sigAid,
            AlgorithmID hashAid, PublicKey key, byte[] signedAttrs, byte[] signature) throws Exception {

        MessageDigest md = getMessageDigest(hashAid);
        byte[] hash = md.digest(signedAttrs);
        return verifySignatureFromHash(sigAid, hashAid, key, hash, signature);
    }


    /**
     * Decrypts a encrypted key.
     *
     * @param encryptedKey The key to decrypt.
     * @param keyEncryptionAlg the key encryption algorithm used
     * @param key The private key used for decrypting the key.
     * @return The decrypted key.
     *
     * @exception Exception - If the key cannot be decrypted.
     */
    public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID keyEncryptionAlg, PrivateKey key)
                throws Exception {
        // Only an implementation name of exactly "RSA" takes this path: the key is unwrapped with
        // PKCS#1 padding and the raw bytes become a secret key of format RAW; any other algorithm
        // is handled by the superclass.
        if ("RSA".equals(keyEncryptionAlg.getImplementationName())) {
            Cipher cipher = getCipher("RSA/ECB/PKCS1Padding/Decrypt", Cipher.DECRYPT_MODE, key, null);
            byte[] decryptedKey = cipher.doFinal(encryptedKey);
            return new iaik.security.cipher.SecretKey(decryptedKey, "RAW");
        }
        return super.decryptKey(encryptedKey, keyEncryptionAlg, key);
    }


    /**
     * Only ESDH key agreement is supported; any other mode raises an exception naming the
     * algorithm. The KEK parameters combine the key-encryption algorithm's object identifier and
     * key length with the user keying material as party A info, then one final phase with the
     * recipient's public key yields a secret of type kekAlg.
     */
    protected SecretKey createSharedKeyEncryptionKey(AlgorithmID keyAgreementMode,
      PrivateKey tempPrivKey, PublicKey recipientPubKey, AlgorithmID keyEncryptionAlg,
      int keyLength, byte[] ukmBytes, String kekAlg) throws Exception {
        if (keyAgreementMode.equals(AlgorithmID.esdhKeyAgreement)) {

            ESDHKEKParameterSpec kekParams = new ESDHKEKParameterSpec(keyEncryptionAlg.getAlgorithm(),
              keyLength);

            // user keying material
            kekParams.setPartyAInfo(ukmBytes);

            KeyAgreement agreement = getKeyAgreement(keyAgreementMode, tempPrivKey, kekParams);
            // Phase 1 - do recipient's public key
            agreement.doPhase(recipientPubKey, true);

            return agreement.generateSecret(kekAlg);
        }
        else  {
            throw new Exception("Key Agreement method " +
                keyAgreementMode.getAlgorithm().getName() + " not supported!");
        }
    }

    /**
     * For ESDH keys the check passes when either side lacks parameters or both parameter sets are
     * equal, and throws otherwise; keys of other algorithms are checked by the superclass. The
     * casts expect the public key to be an ESDH key whenever the private one is.
     */
    protected void checkDomainParameters(PrivateKey tempPrivKey, PublicKey recipientPubKey)
                throws InvalidParameterException {
        if (tempPrivKey.getAlgorithm().equalsIgnoreCase("ESDH")) {
            ESDHParameterSpec tempParams =
                (ESDHParameterSpec) ((ESDHPrivateKey) tempPrivKey).getParams();
            ESDHParameterSpec pubKeyParams =
                (ESDHParameterSpec) ((ESDHPublicKey) recipientPubKey).getParams();

            // check whether domain parameters are the same
            if (tempParams == null || pubKeyParams == null || tempParams.equals(pubKeyParams)) {
                return;
            }
            throw new InvalidParameterException("Different domain parameters for ESDH!");
        } else {
            super.checkDomainParameters(tempPrivKey, recipientPubKey);
        }
    }




    /**
     * Creates a key agreement key-pair for the specified algorithm.
     *
     * @param keyAgreementMode - The key agreement algorithm.
     * @param otherPublicKey - The key of the other party. The domain parameters of the created
     *   key-pair must match the parameters of this key.
     * @return The key-pair of a sender or receiver supporting the algorithm and matching the domain
     *   parameters of the recipient's public key.
     *
     * @exception NoSuchAlgorithmException - If the type of the other party's key is not supported.
     * @exception Exception - If the other party's key does not match the key agreement algorithm.
     */
    protected KeyPair generateKeyAgreementKeyPair(AlgorithmID keyAgreementMode, PublicKey
                otherPublicKey) throws Exception {
        KeyPair keyPair;
        KeyPairGenerator generator;
        String algName = otherPublicKey.getAlgorithm();

        // ESDH keys are tested before plain DH keys; in both branches the generator for
        // keyAgreementMode must report the same algorithm name as the other key, ignoring case,
        // and is initialised with that key's domain parameters so both parties share them. Any
        // other key type raises NoSuchAlgorithmException.
        if (otherPublicKey instanceof ESDHPublicKey) {
            generator = getKeyPairGenerator(keyAgreementMode);
            if (!algName.equalsIgnoreCase(generator.getAlgorithm())) {
                throw new Exception("Public key of other party does not match do key agreement algorithm!");
            }

            ((ESDHKeyPairGenerator) generator).initialize(((ESDHPublicKey) otherPublicKey).getParams(),
                    getSecureRandom());
            keyPair = generator.generateKeyPair();
          } else if (otherPublicKey instanceof DHPublicKey) {
              generator = getKeyPairGenerator(keyAgreementMode);
              if (!algName.equalsIgnoreCase(generator.getAlgorithm())) {
                  throw new Exception("Public key of other party does not match do key agreement algorithm!");
              }

              ((DHKeyPairGenerator) generator).initialize(((DHPublicKey) otherPublicKey).getParams(),
                      getSecureRandom());
              keyPair = generator.generateKeyPair();
          } else {
            throw new NoSuchAlgorithmException("No implementation for algorithm " +
                keyAgreementMode.getAlgorithm().getName());
        }
        return keyPair;
    }


    /**
     * Chooses the key class by PBE scheme: MD5 with DES uses PBEKey, the SHA-based triple-DES and
     * 40-bit RC2 schemes use PBEKeyBMP, and every other scheme is left to the superclass.
     */
    public Key getPBEKey(char[] password, AlgorithmID pbeHash) throws Exception {
        if (pbeHash.equals(AlgorithmID.pbeWithMD5AndDES_CBC)) {
            return new PBEKey(password);
        } else if (pbeHash.equals(AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC) ||
                        pbeHash.equals(AlgorithmID.pbeWithSHAAnd40BitRC2_CBC)) {
            return new PBEKeyBMP(password);
        }
        return super.getPBEKey(password, pbeHash);
    }

    /**
     * Returns the default instance from the imported provider class instead of creating a new
     * SecureRandom; key-pair generation above uses it too.
     */
    public SecureRandom getSecureRandom() {
        return Entrust.getDefaultSecureRandomInstance();
    }

}
