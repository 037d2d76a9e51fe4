/*
 * Runs one side of a SPEKE key agreement and derives session key bytes from it.
 * generatePublicValue must come first: it clears earlier state, generates a key pair from the
 * given parameters, and keeps the public key and a KeyAgreement. agree then takes the peer's
 * public value, completes the agreement and turns the shared secret into key bytes, which
 * createSecretKey and getSharedSecret expose. deriveToken is a separate static helper that hashes
 * a username and secret into a token.
 */
package com.solrator.toolkit.roaming;

import com.solrator.toolkit.roaming.speke.SPEKEKeyPairGenerator;
import com.solrator.toolkit.roaming.speke.SPEKEParameterSpec;
import com.solrator.toolkit.roaming.speke.SPEKEPrivateKey;
import com.solrator.toolkit.roaming.speke.SPEKEPublicKey;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import iaik.security.cipher.SecretKey;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyAgreement;

class SpekeExchange
{
    private SPEKEPublicKey publicKey = null;
    private byte[] derivedKey;
    private byte[] sharedSecret;
    private KeyAgreement keyAgreement;

    ByteArray agree(byte[] server, int keySize)
        throws InvalidAlgorithmParameterException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException, InvalidKeyException
    {
        // The peer's bytes are read as an unsigned number, and the parameters come from our own
        // public key. generatePublicValue must therefore have run, or publicKey is null.
        SPEKEPublicKey pub = new SPEKEPublicKey(new BigInteger(1, server), this.publicKey.getParams());

        this.keyAgreement.doPhase(pub, true);
        this.sharedSecret = this.keyAgreement.generateSecret();
        // A fresh deriver hashes with its default SHA1. keySize is in bits, so 256 yields 32 key
        // bytes.
        DigestKeyDeriver digest = new DigestKeyDeriver();
        digest.deriveKey(this.sharedSecret, keySize);
        this.derivedKey = digest.getKey();

        return new ByteArray(this.derivedKey);
    }

    static ByteArray deriveToken(String username, SecureStringBuffer secret)
            throws RoamingException
    {
        byte[] usernameAndSecret = null;
        byte[] useridBytes;
        try
        {
            // Lowercasing makes the token the same whatever case the username is typed in.
            useridBytes = username.toLowerCase().getBytes("UTF8");
        } catch (UnsupportedEncodingException ex) {
            throw new RoamingException("Could not create SPEKE token", ex);
        }
        int useridLs = useridBytes.length;

        byte[] passwordBytes;
        try {
            passwordBytes = secret.toByteArray("UTF8");
        } catch (UnsupportedEncodingException ex) {
            throw new RoamingException("Could not create SPEKE token", ex);
        }
        int passwordLs = passwordBytes.length;

        try
        {
            // Layout: a 4-byte big-endian username length, the username bytes, a 4-byte password
            // length, then the password bytes. For user "abc" and secret "pw" this is 4 + 3 + 4 +
            // 2 = 13 bytes.
            usernameAndSecret = new byte[useridLs + passwordLs + 8];

            int index = 0;
            usernameAndSecret[(index++)] = (byte)(useridLs >> 24);
            usernameAndSecret[(index++)] = (byte)(useridLs >> 16 & 0xFF);
            usernameAndSecret[(index++)] = (byte)(useridLs >> 8 & 0xFF);
            usernameAndSecret[(index++)] = (byte)(useridLs & 0xFF);
            System.arraycopy(useridBytes, 0, usernameAndSecret, index, useridLs);

            index += useridLs;
            usernameAndSecret[(index++)] = (byte)(passwordLs >> 24);
            usernameAndSecret[(index++)] = (byte)(passwordLs >> 16 & 0xFF);
            usernameAndSecret[(index++)] = (byte)(passwordLs >> 8 & 0xFF);
            usernameAndSecret[(index++)] = (byte)(passwordLs & 0xFF);
            System.arraycopy(passwordBytes, 0, usernameAndSecret, index, passwordLs);

            ExtendedHasher hasher = new ExtendedHasher();
            hasher.setInput(usernameAndSecret);
            ByteArray token = new ByteArray(hasher.getOutput(25, 1000));

            return token;
        }
        finally
        {
            // Wiping in finally clears the combined buffer and the password bytes whether hashing
            // succeeds or throws.
            SecureUtils.wipe(usernameAndSecret);
            usernameAndSecret = null;
            SecureUtils.wipe(passwordBytes);
            passwordBytes = null;
            int index = 0;
        }
    }

    ByteArray generatePublicValue(ByteArray parameterBytes) throws RoamingException
    {
        // Clears any earlier exchange, so keys from a previous run cannot mix with the new ones.
        this.publicKey = null;
        this.derivedKey = null;
        this.sharedSecret = null;
        this.keyAgreement = null;

        BigInteger bi = new BigInteger(1, parameterBytes.getArray());
        SPEKEParameterSpec s = new SPEKEParameterSpec(bi);

        KeyPairGenerator g = null;
        try
        {
            g = KeyPairGenerator.getInstance("SPEKE", "Entrust");
        } catch (NoSuchAlgorithmException ex) {
            throw new RoamingException("Could not initialize SPEKE process, Entrust Provider is not installed");
        }
        catch (NoSuchProviderException ex) {
            throw new RoamingException("Could not initialize SPEKE process, Entrust Provider is not installed");
        }

        SPEKEKeyPairGenerator spekeKpg = (SPEKEKeyPairGenerator)g;
        spekeKpg.initialize(s);
        KeyPair pair;
        SPEKEPrivateKey priKey;
        ByteArray pubPoint;
        // Key pairs are regenerated until the public value encodes to 128 or 129 bytes, so every
        // result is 129 bytes and starts with 0x03. toByteArray adds a sign byte when the top bit
        // is set, and any other length, such as 127 bytes, triggers another try.
        do
        {
            pair = spekeKpg.generateKeyPair();
            this.publicKey = ((SPEKEPublicKey)pair.getPublic());
            priKey = (SPEKEPrivateKey)pair.getPrivate();
            try
            {
                // A new KeyAgreement is bound to each generated private key, so the one kept
                // always matches the public value that is returned.
                this.keyAgreement = KeyAgreement.getInstance("SPEKE", "Entrust");
                this.keyAgreement.init(priKey);
            } catch (NoSuchAlgorithmException ex) {
                throw new RoamingException("Could not initialize SPEKE process, Entrust Provider is not installed");
            }
            catch (NoSuchProviderException ex) {
                throw new RoamingException("Could not initialize SPEKE process, Entrust Provider is not installed");
            } catch (InvalidKeyException ex) {
                throw new RoamingException("Could not initialize SPEKE process, internal error generating keys", ex);
            }

            pubPoint = new ByteArray(this.publicKey.getQ().toByteArray());
            // A 128-byte value gets a leading 0x03 marker byte prepended
            if (pubPoint.getLength() == 128) {
                byte[] prefix = { 3 };
                ByteArray prefixed = new ByteArray(prefix);
                prefixed.append(pubPoint);
                return prefixed;
            }
        }while (pubPoint.getLength() != 129);

        // A 129-byte value has its sign byte replaced by the 0x03 marker
        byte[] result = pubPoint.getArray();
        result[0] = 3;
        ByteArray encoded = new ByteArray(result);

        return encoded;
    }

    SecretKey createSecretKey(String algorithm)
    {
        // derivedKey is set only by agree and is null before it runs.
        return new SecretKey(this.derivedKey, algorithm);
    }

    ByteArray getSharedSecret()
    {
        return new ByteArray(this.sharedSecret);
    }

    void reset()
    {
        // Does the same clearing as the start of generatePublicValue; a new exchange must start
        // there again.
        this.publicKey = null;
        this.derivedKey = null;
        this.sharedSecret = null;
        this.keyAgreement = null;
    }
}
