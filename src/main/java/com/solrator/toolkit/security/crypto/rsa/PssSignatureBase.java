/*
 * Produces and checks PKCS #1 v1.5 signatures over a digest the caller has already computed, with
 * each subclass supplying one DER prefix from the tables here. The engineInit overloads bind
 * either a signing key (plain or confined private key) or a public key and record the modulus
 * length. encode then builds the same padded block for both directions. Signing transforms that
 * block with the private key. Verifying recovers the block from the signature with the public key
 * and compares it with a freshly encoded one, so no padding is parsed, and the matching engineInit
 * must run before a sign or verify call.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;
import com.solrator.toolkit.util.SecureUtils;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

/**
 * RSA signature implementation with the PKCS #1 v1.5 signature padding (block type 1): the
 * digest value, preceded by the encoded DigestInfo header of the digest algorithm, is padded
 * and transformed with the private key.
 */
abstract class PssSignatureBase
    extends RsaSignatureImpl
{
    /**
     * DER encoded DigestInfo headers (AlgorithmIdentifier with NULL parameters and the OCTET
     * STRING header) that precede the digest value.
     */
    static final byte[] MD2_PREFIX = {0x30, 0x20, 0x30, 0x0c, 0x06, 0x08, 0x2a, (byte) 0x86, 0x48,
        (byte) 0x86, (byte) 0xf7, 0x0d, 0x02, 0x02, 0x05, 0x00, 0x04, 0x10};
    static final byte[] MD5_PREFIX = {0x30, 0x20, 0x30, 0x0c, 0x06, 0x08, 0x2a, (byte) 0x86, 0x48,
        (byte) 0x86, (byte) 0xf7, 0x0d, 0x02, 0x05, 0x05, 0x00, 0x04, 0x10};
    static final byte[] SHA1_PREFIX = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02,
        0x1a, 0x05, 0x00, 0x04, 0x14};
    /**
     * The four SHA-2 headers share one template and differ only in the three values passed to
     * sha2Prefix.
     */
    static final byte[] SHA224_PREFIX = sha2Prefix(0x2d, 0x04, 0x1c);
    static final byte[] SHA256_PREFIX = sha2Prefix(0x31, 0x01, 0x20);
    static final byte[] SHA384_PREFIX = sha2Prefix(0x41, 0x02, 0x30);
    static final byte[] SHA512_PREFIX = sha2Prefix(0x51, 0x03, 0x40);

    /**
     * The SSL signature scheme signs the bare digest value, without a DigestInfo header.
     */
    static final byte[] SIGNATURE_SCHEME = new byte[0];

    /**
     * Places the three varying values into the 19-octet template at positions 1, 14 and 18.
     */
    private static byte[] sha2Prefix(int totalLength, int oidLastArc, int digestLength)
    {
        return new byte[] {0x30, (byte) totalLength, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48,
            0x01, 0x65, 0x03, 0x04, 0x02, (byte) oidLastArc, 0x05, 0x00, 0x04, (byte) digestLength};
    }

    /**
     * Fixed by the subclass at construction; with SIGNATURE_SCHEME, the empty array, the block
     * holds the digest alone.
     */
    private final byte[] prefix;
    private RSAPrivateKey privateKey;
    private RsaConfinedPrivateKey confinedKey;
    private RSAPublicKey publicKey;
    /**
     * The modulus length, in octets.
     */
    private int keyLength;

    PssSignatureBase(final DigitalSignatureImpl.DigestAlgorithmInfo p_digestAlgInfo, final byte[] p_prefix)
    {
        super(p_digestAlgInfo);
        prefix = p_prefix;
    }

    @Override
    protected void engineInit(final PrivateKey p_key, final AlgorithmParameterSpec p_params)
        throws InvalidKeyException
    {
        // A confined key is checked against its bound key usage before it is accepted, and its
        // modulus length is computed here rather than by RsaOperations.checkPrivateKey.
        if (p_key instanceof RsaConfinedPrivateKey) {
            final RsaConfinedPrivateKey key = (RsaConfinedPrivateKey) p_key;
            if (!key.isSigningAllowed()) {
                throw new InvalidKeyException("An attempt was made to sign, but signing is not "
                    + "permitted by the key usage bound to this confined RSA private key");
            }
            keyLength = (key.getModulus().bitLength() + 7) >>> 3;
            confinedKey = key;
            // Exactly one of the two private key fields is left non-null, because
            // engineSignUsingDigest chooses by testing privateKey first.
            privateKey = null;
        } else if (p_key instanceof RSAPrivateKey) {
            keyLength = RsaOperations.checkPrivateKey((RSAPrivateKey) p_key);
            privateKey = (RSAPrivateKey) p_key;
            confinedKey = null;
        } else {
            // A null key also ends up here; the message prints null instead of calling getClass on
            // it.
            throw new InvalidKeyException("When initializing for signature generation an RSA "
                + "private key is required (Found " + (p_key == null ? null : p_key.getClass().getName()) + ")");
        }
    }

    @Override
    protected void engineInit(final PublicKey p_key, final AlgorithmParameterSpec p_params)
        throws InvalidKeyException
    {
        if (!(p_key instanceof RSAPublicKey)) {
            throw new InvalidKeyException("When initializing for signature verification an RSA "
                + "public key is required (Found " + (p_key == null ? null : p_key.getClass().getName()) + ")");
        }
        // Only the public key field is set; the private key fields keep whatever they held.
        keyLength = RsaOperations.checkPublicKey((RSAPublicKey) p_key);
        publicKey = (RSAPublicKey) p_key;
    }

    /**
     * Builds 00 01 FF..FF 00 || prefix || digest, one modulus length long.
     */
    private byte[] encode(final byte[] p_digest) throws SignatureException
    {
        // The 11 octets cover the 00 01 header, at least eight FF octets and the 00 separator.
        // With a 19-octet prefix and a 32-octet digest the key needs 62 octets, which the message
        // reports as 496 bits.
        if (keyLength < prefix.length + p_digest.length + 11) {
            throw new SignatureException("The RSA key is not strong enough to sign " + p_digest.length
                + " bytes with PKCS #1 v1.5 padding; key must have a strength of at least "
                + ((prefix.length + p_digest.length + 11) << 3) + " bits");
        }
        final byte[] encoded = new byte[keyLength];
        RsaOperations.padBlockType1(p_digest, keyLength, prefix, encoded);
        return encoded;
    }

    @Override
    protected byte[] engineSignUsingDigest(final byte[] p_digest) throws SignatureException
    {
        // Encoding happens before the key is chosen, so a key too small for the digest fails
        // before any private key operation runs.
        final byte[] encoded = encode(p_digest);
        try {
            if (privateKey != null) {
                return RsaOperations.sign(privateKey, keyLength, encoded, getPrng());
            }
            return confinedKey.sign(encoded, getPrng());
        } finally {
            // The padded block contains the digest and is wiped whether the transformation
            // succeeded or threw.
            SecureUtils.wipe(encoded);
        }
    }

    @Override
    protected int engineSignUsingDigest(final byte[] p_digest, final byte[] p_out, final int p_offset,
        final int p_length) throws SignatureException
    {
        final byte[] signature = engineSignUsingDigest(p_digest);
        // The signature is computed in full before the length check, so a buffer that is too small
        // is reported only after signing.
        if (signature.length > p_length) {
            throw new SignatureException("Output length is too small for the signature");
        }
        System.arraycopy(signature, 0, p_out, p_offset, signature.length);
        return signature.length;
    }

    @Override
    protected boolean engineVerifyUsingDigest(final byte[] p_digest, final byte[] p_signature)
        throws SignatureException
    {
        // A signature of the wrong length returns false rather than throwing, and so does a failed
        // recovery below.
        if (p_signature.length != keyLength) {
            return false;
        }
        final byte[] recovered;
        try {
            recovered = RsaOperations.recover(publicKey, keyLength, p_signature);
        } catch (final SignatureException se) {
            return false;
        }
        // Re-encoding can still throw SignatureException when the key is too small for this
        // digest.
        final byte[] expected = encode(p_digest);
        try {
            // The whole keyLength block is compared, so the padding, the prefix and the digest
            // must all match.
            return MessageDigest.isEqual(recovered, expected);
        } finally {
            SecureUtils.wipe(recovered);
            SecureUtils.wipe(expected);
        }
    }

    @Override
    protected boolean engineVerifyUsingDigest(final byte[] p_digest, final byte[] p_signature,
        final int p_offset, final int p_length) throws SignatureException
    {
        // Copies the slice so that the whole-array overload sees exactly p_length octets and can
        // check that count against keyLength.
        final byte[] signature = new byte[p_length];
        System.arraycopy(p_signature, p_offset, signature, 0, p_length);
        return engineVerifyUsingDigest(p_digest, signature);
    }

} // end of PssSignatureBase
